package telretra.editor.blocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

import telretra.lang.blocks.Block;
import telretra.lang.blocks.BlockKind;
import telretra.lang.blocks.Field;
import telretra.lang.blocks.FieldRole;
import telretra.lang.blocks.Palette;
import telretra.lang.blocks.Slot;
import telretra.lang.blocks.SlotRole;
import telretra.lang.edit.Comments;

/**
 * Reads a {@link Block} as a sentence: its fields and slots in source order, the rows it is drawn
 * in, and the tokens each row speaks.
 *
 * <p>A row's pattern comes from its {@link Callee}'s own sentence when that is known and non-empty,
 * otherwise from the catalog under the row's key. Placeholders in the pattern name parts by role
 * (with an optional 1-based number) or, for a known callee, by parameter name; parts the pattern
 * does not name follow as unsaid tokens.
 */
final class Sentence {

    /**
     * One thing in reading order: a {@link Field} or a {@link Slot}, named by its index in the
     * field or the slot list.
     */
    record Part(boolean slot, int index) {}

    /**
     * One line of a block. A block without vertical slots is one row; each vertical slot closes
     * the row before it.
     *
     * <p>{@code body} is the index of the vertical slot that closes the row, or {@code -1} for the
     * last row.
     */
    record Row(String key, int start, int end, List<Part> parts, int body) {}

    /** What a {@link Token} stands for. */
    enum Kind { WORD, HINT, FIELD, SLOT }

    /**
     * One speakable unit of a line: a pattern {@link Kind#WORD word}, the row's glue
     * {@link Kind#HINT hint}, or a field or slot. {@code index} names it in its own list
     * ({@code -1} for the two words); {@code entry} is the entry of the arguments slot it stands
     * for, or {@code -1}.
     */
    record Token(Kind kind, String text, int index, boolean said, int entry) {}

    private Sentence() {}

    /** Every field and slot in reading order. */
    static List<Part> parts(Block block) {
        var parts = new ArrayList<Part>();
        for (var f = 0; f < block.fields().size(); f++) parts.add(new Part(false, f));
        for (var s = 0; s < block.slots().size(); s++) parts.add(new Part(true, s));
        // Ties on start are broken by end, so of two parts starting at the same offset the shorter
        // one comes first.
        parts.sort(Comparator.comparingInt((Part part) -> start(block, part))
                .thenComparingInt(part -> end(block, part)));
        return List.copyOf(parts);
    }

    /**
     * The lines of the block.
     *
     * <p>Every row but the last closes at the vertical slot's {@code start}; the final row closes
     * at the block's own {@code end}. The key comes from {@link Palette#sentenceKeys}.
     */
    static List<Row> rows(Block block) {
        var rows = new ArrayList<Row>();
        var parts = new ArrayList<Part>();
        var start = block.start();
        for (var part : parts(block)) {
            var slot = part.slot() ? block.slots().get(part.index()) : null;
            if (slot != null && slot.shape().isVertical()) {
                // A vertical slot ends the row at its start and the next row begins at its end, so
                // the slot's own text belongs to no row and the slot is never one of a row's
                // parts.
                rows.add(new Row(key(block, rows.size(), slot.role()), start, slot.start(),
                        List.copyOf(parts), part.index()));
                parts.clear();
                start = slot.end();
            } else {
                parts.add(part);
            }
        }
        // Parts after the last vertical slot form a final row; a block with no rows yet gets one.
        if (!parts.isEmpty() || rows.isEmpty())
            rows.add(new Row(key(block, rows.size(), null), start, block.end(), List.copyOf(parts), -1));
        return List.copyOf(rows);
    }

    /**
     * The sentence key of a row. An if block keys its rows by the body slot that closes them
     * (first row, else, or the rest); its trailing row has no key.
     */
    private static String key(Block block, int row, @Nullable SlotRole body) {
        var keys = Palette.sentenceKeys(block.kind());
        if (block.kind() == BlockKind.IF)
            return body == null ? "" : keys.get(row == 0 ? 0 : body == SlotRole.ELSE ? 2 : 1);
        // Rows beyond the palette's keys get an empty key, which gives them no pattern and drops
        // them from say.
        return row < keys.size() ? keys.get(row) : "";
    }

    /**
     * The pattern one row reads with: the callee's own non-empty sentence, or else the catalog
     * entry for the row's key. Empty for a row without a key.
     */
    static Optional<String> pattern(Block block, Row row,
            Function<String, Optional<String>> label, Function<String, Optional<Callee>> callee) {
        // An unkeyed row has no pattern even when the block has a callee.
        if (row.key().isEmpty()) return Optional.empty();
        // An empty callee sentence falls back to the catalog, just like an unknown callee.
        var said = Callee.of(block, callee).map(Callee::sentence).filter(s -> !s.isEmpty());
        return said.isPresent() ? said : label.apply(row.key());
    }

    /** The tokens of one row in order, each marked whether the pattern says it. */
    static List<Token> tokens(Block block, Row row, String glue,
            Function<String, Optional<String>> label, Function<String, Optional<Callee>> callee) {
        var order = new ArrayList<Token>();
        var folded = new boolean[row.parts().size()];
        var pattern = pattern(block, row, label, callee);
        // Parameter names bind only when the chosen pattern is exactly the callee's sentence,
        // never when it came from the catalog.
        var known = Callee.of(block, callee).filter(c -> pattern.isPresent()
                && pattern.get().equals(c.sentence()));
        var names = known.map(Callee::parameters).orElse(List.of());
        // When the pattern is the callee's own sentence, its parameter names bind the entries of
        // the arguments slot one by one.
        var owner = names.isEmpty() ? -1 : nth(block, row, "arguments", 1);
        var slot = owner < 0 ? -1 : row.parts().get(owner).index();
        // One flag per entry of the arguments slot, set once that entry is said on its own.
        var spread = new boolean[slot < 0 ? 0 : block.slots().get(slot).blocks().size()];
        var any = false;
        if (pattern.isPresent()) {
            var holes = Palette.PLACEHOLDER.matcher(pattern.get());
            var from = 0;
            while (holes.find()) {
                word(order, pattern.get().substring(from, holes.start()));
                var key = holes.group(1);
                // Splits a trailing number off the placeholder: "slot2" gives role "slot" and
                // number "2", and "slot" gives number "" and so the first match.
                var role = NUMBER.matcher(key).replaceFirst("");
                var number = key.substring(role.length());
                // Parameter names are tried before roles, so a parameter named like a role binds
                // an entry instead of a part.
                var entry = names.indexOf(key);
                if (entry >= 0) {
                    // The arguments slot is either said whole or split into entries, never both.
                    // An entry past the slot's last entry is dropped, and each entry is said at
                    // most once.
                    if (entry < spread.length && !spread[entry] && !folded[owner]) {
                        spread[entry] = true;
                        any = true;
                        order.add(new Token(Kind.SLOT, "", slot, true, entry));
                    }
                } else {
                    // A number of 0 matches nothing, because nth counts from 1.
                    var match = nth(block, row, role, number.isEmpty() ? 1 : Integer.parseInt(number));
                    // A part is said at most once, and the whole arguments slot cannot be said
                    // after any of its entries was.
                    if (match >= 0 && !folded[match] && (match != owner || !any)) {
                        folded[match] = true;
                        order.add(token(row.parts().get(match), true));
                    }
                }
                from = holes.end();
            }
            word(order, pattern.get().substring(from));
        }
        var words = String.join(" ", glueWords(block, row, glue));
        // The hint is never said, so say skips it. It sits after the pattern's words and before
        // the unsaid parts.
        if (!words.isEmpty()) order.add(new Token(Kind.HINT, words, -1, false, -1));
        // Parts the pattern did not name follow, unsaid.
        for (var i = 0; i < folded.length; i++)
            if (!folded[i]) {
                // A split arguments slot is followed by its still-unsaid entries one by one, never
                // by the whole slot.
                if (i == owner && any) {
                    for (var a = 0; a < spread.length; a++)
                        if (!spread[a]) order.add(new Token(Kind.SLOT, "", slot, false, a));
                } else order.add(token(row.parts().get(i), false));
            }
        return List.copyOf(order);
    }

    /**
     * The sentence a block reads as: one phrase per keyed row, comma-separated. A row without a
     * pattern reads as its own collapsed source; a blank slot reads as {@code empty}.
     */
    static String say(Block block, String glue, Function<String, Optional<String>> label,
                      Function<String, Optional<Callee>> callee, String empty) {
        var rows = new ArrayList<String>();
        for (var row : rows(block)) {
            // Unkeyed rows, such as an if block's trailing row, are left out of the sentence.
            if (row.key().isEmpty()) continue;
            if (pattern(block, row, label, callee).isEmpty()) {
                // No pattern: the row reads as its source text.
                rows.add(collapse(glue.substring(row.start(), row.end())));
                continue;
            }
            var sentence = new StringBuilder();
            for (var token : tokens(block, row, glue, label, callee)) if (token.said()) sentence
                    .append(' ').append(switch (token.kind()) {
                        case WORD, HINT -> token.text();
                        case FIELD -> block.fields().get(token.index()).text();
                        case SLOT -> slotText(block.slots().get(token.index()), token.entry(), glue, empty);
                    });
            // Each token is appended after a space, and collapse strips the leading one: " if x"
            // reads "if x".
            rows.add(collapse(sentence.toString()));
        }
        return String.join(", ", rows);
    }

    /**
     * The trailing digits of a placeholder, read as its 1-based number.
     */
    private static final Pattern NUMBER = Pattern.compile("[0-9]+$");

    /** An identifier not preceded by another identifier character. */
    private static final Pattern WORD = Pattern.compile("(?<![A-Za-z0-9_])[A-Za-z_][A-Za-z0-9_]*");

    /** A slot's text, or that of one of its entries, collapsed; {@code empty} when blank. */
    static String slotText(Slot slot, int entry, String glue, String empty) {
        // entry -1 reads the whole slot; otherwise it reads the range of that one entry's block.
        var text = collapse(entry < 0 ? glue.substring(slot.start(), slot.end())
                : glue.substring(slot.blocks().get(entry).start(), slot.blocks().get(entry).end()));
        return text.isEmpty() ? empty : text;
    }

    /** Strips the text and collapses each run of whitespace to one space. */
    static String collapse(String text) {
        // "  a \n  b " becomes "a b".
        return SPACES.matcher(text.strip()).replaceAll(" ");
    }

    private static final Pattern SPACES = Pattern.compile("\\s+");

    /**
     * Blank or whitespace-only text between placeholders adds no token.
     */
    private static void word(List<Token> order, String text) {
        var word = text.strip();
        if (!word.isEmpty()) order.add(new Token(Kind.WORD, word, -1, true, -1));
    }

    private static Token token(Part part, boolean said) {
        return new Token(part.slot() ? Kind.SLOT : Kind.FIELD, "", part.index(), said, -1);
    }

    /**
     * The index in the row's parts of the {@code n}-th part whose lower-cased role name is
     * {@code role}, or {@code -1}.
     */
    private static int nth(Block block, Row row, String role, int n) {
        var seen = 0;
        for (var i = 0; i < row.parts().size(); i++) {
            var part = row.parts().get(i);
            var field = part.slot() ? block.slots().get(part.index()).role().name()
                    : block.fields().get(part.index()).role().name();
            // Roles are compared lower-cased in the root locale, so placeholder roles must be
            // written in lower case to match.
            if (field.toLowerCase(Locale.ROOT).equals(role) && ++seen == n) return i;
        }
        return -1;
    }

    /** Identifiers in a row's source outside every part, with comments skipped. */
    private static List<String> glueWords(Block block, Row row, String glue) {
        var words = new ArrayList<String>();
        var from = row.start();
        // This walks every part of the block, vertical slots included, so their text never counts
        // as glue. The sort by start lets the loop stop at the first part past the row.
        for (var part : parts(block)) {
            var start = start(block, part);
            if (start >= row.end()) break;
            if (start > from) scanWords(glue, from, start, words);
            // The max keeps a part nested inside an earlier one from moving the scan back.
            from = Math.max(from, end(block, part));
        }
        if (from < row.end()) scanWords(glue, from, row.end(), words);
        return words;
    }

    /** The identifiers between {@code from} and {@code to}, outside the comments {@link Comments} finds. */
    private static void scanWords(String glue, int from, int to, List<String> words) {
        var text = glue.substring(from, to);
        var comments = Comments.scan(text);
        var at = 0;
        // The loop runs one pass more than there are comments; the last pass scans from the end of
        // the last comment to the end of the text.
        for (var c = 0; c <= comments.size(); c++) {
            var end = c < comments.size();
            var scan = WORD.matcher(text).region(at, end ? comments.start(c) : text.length());
            while (scan.find()) words.add(scan.group());
            // The comment offsets are relative to the substring, just like the matcher's region.
            at = end ? comments.end(c) : at;
        }
    }

    /** Whether a part takes focus: every slot, and every field but a {@code GROUP} field. */
    static boolean focusable(Block block, Part part) {
        return part.slot() || field(block, part).role() != FieldRole.GROUP;
    }

    private static int start(Block block, Part part) {
        return part.slot() ? block.slots().get(part.index()).start() : field(block, part).start();
    }

    private static int end(Block block, Part part) {
        return part.slot() ? block.slots().get(part.index()).end() : field(block, part).end();
    }

    private static Field field(Block block, Part part) {
        return block.fields().get(part.index());
    }
}
