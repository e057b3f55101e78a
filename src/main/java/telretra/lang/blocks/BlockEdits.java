package telretra.lang.blocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.edit.Comments;
import telretra.lang.edit.IncludeResolverFactory;
import telretra.lang.edit.Positions;
import telretra.lang.edit.TextEdit;
import telretra.lang.source.LineMap;

/**
 * Turns one {@link BlockEdit} into edits of the text. The planned splices
 * are put into the text, the changed text is projected again, and the edit
 * is accepted only when {@link #holds} finds the written and kept blocks
 * where the edit put them and no error was added. Where it fails, splices
 * into sockets that take binary expressions are parenthesized and the
 * check is tried once more.
 */
public final class BlockEdits {

    /// Storage-class and function specifiers, which are written before the
    /// type and its keywords rather than after the pointers.
    private static final Set<String> SPECIFIERS = Set.of("static", "extern", "typedef", "inline", "_Noreturn", "constexpr", "auto", "register", "thread_local", "_Thread_local");

    private final BlockDocument document;
    private final String text;
    private final IncludeResolverFactory headers;
    private final String unit;
    private final Comments comments;
    private final List<Splice> splices = new ArrayList<>();
    private final List<Check> checks = new ArrayList<>();
    // The error count of the unchanged text, measured only once a changed
    // text reports errors.
    private int errorsBefore = -1;

    /**
     * -1 means no splice takes the focus. The focused block, or else the mapped focusOffset, is
     * used instead.
     */
    private int focusSplice = -1;
    private @Nullable Block focused;
    private int focusOffset;
    private boolean focusInside;

    /**
     * includeSplice is -1 when no include is written. An includeAfter of -1 places written
     * includes before the first item.
     */
    private int includeSplice = -1;
    private int includeAfter = -1;
    private int includeCount;

    // Where each splice starts in the changed text.
    private int[] starts = new int[0];

    private BlockEdits(BlockDocument document, IncludeResolverFactory headers) {
        this.document = document;
        this.text = document.text();
        this.headers = headers;
        this.unit = Indentation.unit(text);
        this.comments = Comments.scan(text);
    }

    /// Plans one edit and checks it by projecting the changed text. Throws
    /// an IllegalArgumentException when the edit cannot be written.
    public static BlockChange apply(BlockDocument document, BlockEdit edit,
            IncludeResolverFactory headers) {
        if (document.shape() != SlotShape.DECLARATIONS) {
            throw refused("The blocks of a fragment are read-only");
        }
        var edits = new BlockEdits(document, headers);
        var unchanged = edits.plan(edit);
        return unchanged != null ? unchanged : edits.finish();
    }

    /// Plans the splices of one edit. A move that changes nothing answers
    /// at once with its unchanged result.
    private @Nullable BlockChange plan(BlockEdit operation) {
        switch (operation) {
            case BlockEdit.Insert insert -> insert(insert.place(), insert.text());
            case BlockEdit.Fill fill -> fill(fill.owner(), fill.slot(), fill.text());
            case BlockEdit.Replace replace -> replace(replace.block(), replace.text());
            case BlockEdit.Delete delete ->
                    BlockEdits.this.delete(delete.block(), delete.count());
            // A move that changes nothing returns its result at once, without finish.
            case BlockEdit.Move move ->
                    { var unchanged = move(move.block(), move.withFollowing(), move.target()); if (unchanged != null) return unchanged; }
            case BlockEdit.ReplaceField replace ->
                    replaceField(replace.block(), replace.field(), replace.text());
            case BlockEdit.Wrap wrap ->
                    wrap(wrap.first(), wrap.count(), wrap.opening(), wrap.closing());
            case BlockEdit.Unwrap unwrap -> unwrap(unwrap.block());
            case BlockEdit.Duplicate duplicate -> duplicate(duplicate.block());
            case BlockEdit.AddPart add -> addPart(add.block(), add.part(), add.text());
            case BlockEdit.RemovePart remove ->
                    removePart(remove.block(), remove.part(), remove.occurrence());
            default -> throw new IllegalArgumentException("Unknown edit " + operation);
        }
        return null;
    }

    /// Inserts a construct into the list the place names, at its index,
    /// with the separators of the list and indented like it.
    private void insert(Place place, String written) {
        var slot = slot(place.owner(), place.slot());
        if (!slot.shape().isList())
            throw refused("Insert goes into a list, not the " + slot.role() + " socket");
        // An index equal to the size appends.
        if (place.index() > slot.blocks().size())
            throw refused("No index " + place.index() + " in " + slot.role());
        var owner = owner(place.owner());
        var content = external(written);
        var splice = insertText(owner, slot, place.index(), content,
                Indentation.baseline(content), unit);
        // The skip range 0..0 keeps every existing block, and a count of -1 lets the text project
        // as any number of blocks.
        expect(owner, place.slot(), slot, place.index(), List.of(new Written(splice, -1)), 0, 0);
        focusSplice = splice;
    }

    /// Writes a construct into an empty socket that is not a list.
    private void fill(BlockPath ownerPath, int index, String written) {
        var owner = block(ownerPath);
        var slot = slot(ownerPath, index);
        if (slot.shape().isList() || !slot.isEmpty())
            throw refused("Fill goes into an empty socket, not " + slot.role());
        var content = clause(slot, external(written));
        // An initializer and an enumerator value follow a `=`, a static
        // assertion's message a comma, a socket right after a `;` a space,
        // and any other socket a space only where two words would touch.
        String before;
        if ((owner.kind() == BlockKind.DECLARATOR && slot.role() == SlotRole.INITIALIZER)
                || (owner.kind() == BlockKind.ENUMERATOR && slot.role() == SlotRole.VALUE)) {
            before = " = ";
        } else if (owner.kind() == BlockKind.STATIC_ASSERT && slot.role() == SlotRole.MESSAGE) {
            before = ", ";
        } else if (slot.start() > 0 && text.charAt(slot.start() - 1) == ';') {
            before = " ";
        } else {
            // Writing `x` right after `int` takes a space, while writing it after `(` takes none.
            before = gap(slot.start() - 1, content.charAt(0));
        }
        // A space follows only when the written text ends in a word character and a word character
        // follows the socket's start.
        var after = gap(slot.start(), content.charAt(content.length() - 1));
        var splice = add(slot.start(), slot.start(), before, content, after, grouping(slot));
        expect(owner, index, slot, 0, List.of(new Written(splice, 1)), 0, 0);
        focusSplice = splice;
    }

    /// Writes a construct over a block. In a vertical list the text takes
    /// the block's indentation; in a clause the block's `;` stays.
    private void replace(BlockPath path, String written) {
        var block = block(path);
        var slot = parentSlot(path);
        var content = clause(slot, external(written));
        int splice;
        if (slot.shape().isVertical()) {
            var body = Indentation.reindent(content, Indentation.baseline(content),
                    Indentation.of(text, block.start()), unit);
            splice = add(block.start(), block.end(), "", body, "", false);
        } else {
            // In a clause, the `;` stays outside the splice.
            var end = clauseEnd(slot, block);
            splice = add(block.start(), end, "", content, "", grouping(slot));
        }
        // A list may read the written text as any number of blocks, a single
        // socket only as one.
        var count = slot.shape().isList() ? -1 : 1;
        var index = path.index();
        expect(parent(path), path.slot(), slot, index,
                List.of(new Written(splice, count)), index, index + 1);
        focusSplice = splice;
    }

    /// Removes a run of blocks from a list, or the occupant of a socket:
    /// an optional socket goes with the `=` or `,` before it, and a
    /// required one is reset to a default text.
    private void delete(BlockPath path, int count) {
        var block = block(path);
        var slot = parentSlot(path);
        var owner = parent(path);
        var index = path.index();
        // last is inclusive: index 2 with count 3 removes 2..4.
        var last = index + count - 1;
        if (slot.shape().isList()) {
            if (last >= slot.blocks().size())
                throw refused("No " + count + " blocks from " + path);
            remove(owner, slot, index, last);
            // The removed run leaves nothing in its place.
            expect(owner, path.slot(), slot, -1, List.of(), index, last + 1);
            focusAfter(slot, last);
            return;
        }
        if (count != 1)
            throw refused("A socket holds one block, not " + count);
        Objects.requireNonNull(owner, "a socket has an owner");
        if (owner.kind().isOptional(slot.role())) {
            // The `=` or `,` before the socket goes with it, and a clause keeps
            // its `;`.
            var start = back(slot.start());
            // In `int x = 5` with an optional initializer, the removal starts at the white space
            // before `=` and leaves `int x`.
            if (start > 0 && (text.charAt(start - 1) == '=' || text.charAt(start - 1) == ','))
                start = back(start - 1);
            // The removal runs through slot.end(), so a clause's `;` is written back as the glue.
            var clause = slot.shape() == SlotShape.CLAUSE && text.charAt(slot.end() - 1) == ';';
            var glue = clause ? ";" : identifier(start - 1) && identifier(slot.end()) ? " " : "";
            add(start, slot.end(), glue, "", "", false);
            // An at of -1 writes nothing, and the skip range 0..1 drops the occupant.
            expect(owner, path.slot(), slot, -1, List.of(), 0, 1);
        } else {
            // A required socket gets a default that still parses, such as the
            // `true` of `if (true)`.
            var splice = add(block.start(), block.end(), "",
                    defaultOf(owner, slot), "", grouping(slot));
            expect(owner, path.slot(), slot, 0, List.of(new Written(splice, 1)), 0, 1);
        }
        // With inside, the focus stays before any text inserted at the slot's end.
        focusOffset = slot.end();
        focusInside = true;
    }

    /// Moves a block of a list, or it and all that follow it, to a place
    /// in a list. A drop onto the run itself or right behind it changes
    /// nothing and writes nothing.
    private @Nullable BlockChange move(BlockPath path, boolean withFollowing, Place target) {
        block(path);
        var from = parentSlot(path);
        if (!from.shape().isList())
            throw refused("Only a block of a list moves, not the " + from.role() + " socket");
        var blocks = from.blocks();
        var first = path.index();
        // With withFollowing, the run reaches the end of the list.
        var last = withFollowing ? blocks.size() - 1 : first;
        var to = slot(target.owner(), target.slot());
        if (!to.shape().isList() || target.index() > to.blocks().size())
            throw refused("No list place " + target);
        for (var i = first; i <= last; i++)
            if (!to.shape().accepts(blocks.get(i).kind()))
                throw refused(blocks.get(i).kind() + " does not fit the "
                        + to.shape() + " list");
        var targetOwner = target.owner();
        var parentPath = path.parent().orElse(null);
        // A block cannot move into one of its own descendants.
        if (targetOwner != null)
            for (var i = first; i <= last; i++)
                if (startsWith(targetOwner, sibling(path, i)))
                    throw refused("A block does not move into itself");
        var same = Objects.equals(targetOwner, parentPath) && target.slot() == path.slot();
        var runStart = blocks.get(first).start();
        var runEnd = blocks.get(last).end();
        // With a run at 2..3, a drop at 2, 3 or 4 leaves the order as it is.
        if (same && target.index() >= first && target.index() <= last + 1)
            return new BlockChange(List.of(), runStart, runEnd, document);
        var owner = parent(path);
        var destination = owner(target.owner());
        // The cut and the landing are both splices on the unchanged text, so target.index counts
        // the unchanged list. The no-op test above keeps the landing out of the cut range, where
        // the two splices would overlap.
        remove(owner, from, first, last);
        // The slice is reindented from the column it was cut at.
        var splice = insertText(destination, to, target.index(),
                text.substring(runStart, runEnd), Indentation.of(text, runStart), null);
        var written = List.<Expected>of(new Written(splice, last - first + 1));
        if (same) {
            // One list holds both the cut and the landing.
            expect(owner, path.slot(), from, target.index(), written, first, last + 1);
        } else {
            expect(owner, path.slot(), from, -1, List.of(), first, last + 1);
            expect(destination, target.slot(), to, target.index(), written, 0, 0);
        }
        focusSplice = splice;
        return null;
    }

    /// Writes new text over one field of a block. A new binary operator
    /// gets parentheses around the binary or its operands wherever the
    /// precedence asks for them.
    private void replaceField(BlockPath path, int index, String written) {
        var block = block(path);
        if (index < 0 || index >= block.fields().size())
            throw refused("No field " + index + " in " + block.kind());
        var field = block.fields().get(index);
        if (field.role() == FieldRole.GROUP)
            throw refused("The parenthesis of a declarator is not edited");
        var content = written.strip();
        if (content.isEmpty())
            throw refused("A field is not emptied");
        add(field.start(), field.end(), "", content, "", false);
        if (block.kind() == BlockKind.BINARY && field.role() == FieldRole.OPERATOR) {
            var level = Precedence.binary(content).orElseThrow(() ->
                    refused(content + " is not a binary operator"));
            var slot = parentSlot(path);
            var parent = parent(path);
            // The edited binary needs parentheses when its new level is below what its parent
            // requires in that operand position.
            if (parent != null && parent.kind() == BlockKind.BINARY
                    && level < Precedence.operand(Precedence.level(parent), slot.role()))
                parenthesize(slot, block);
            for (var operand : block.slots()) {
                // An empty operand has nothing to group.
                if (operand.isEmpty())
                    continue;
                var subBlock = RuntimeCompat.getFirst(operand.blocks());
                // Each operand below the level the new operator requires in its position is
                // parenthesized.
                if (Precedence.level(subBlock)
                        < Precedence.operand(level, operand.role()))
                    parenthesize(operand, subBlock);
            }
        }
        // The block keeps its kind, fields and slots, with the new text in
        // the field.
        edited(path, block.kind(), after -> after.fields().size() == block.fields().size()
                && after.fields().get(index).text().equals(content)
                && sameSlots(block, after));
    }

    /// Wraps a run of lines of a vertical list between the opening and the
    /// closing of a template, at the lines' column, the run one step in.
    private void wrap(BlockPath first, int count, String opening, String closing) {
        block(first);
        var slot = parentSlot(first);
        var index = first.index();
        if (!slot.shape().isVertical() || count < 1 || index + count > slot.blocks().size())
            throw refused("Wrap takes a run of lines of a vertical list");
        var open = external(opening);
        var close = closing.strip();
        if (close.isEmpty())
            throw refused("Wrap takes the closing of its template");
        var start = slot.blocks().get(index).start();
        var end = slot.blocks().get(index + count - 1).end();
        var indent = Indentation.of(text, start);
        // A run at 4 spaces with a 4-space unit moves to 8, and the template's own lines go to 4.
        var body = indent + unit;
        var wrapped = Indentation.reindent(open, Indentation.baseline(open), indent, unit)
                + "\n" + body
                + Indentation.reindent(text.substring(start, end), indent, body, null)
                + "\n" + indent
                + Indentation.reindent(close, Indentation.baseline(close), indent, unit);
        var splice = add(start, end, "", wrapped, "", false);
        // The whole template must project as one block in place of the run.
        expect(parent(first), first.slot(), slot, index,
                List.of(new Written(splice, 1)), index, index + count);
        focusSplice = splice;
    }

    /// Replaces a container with the statements of its body, at the
    /// container's indentation. A container with an empty body is removed.
    private void unwrap(BlockPath path) {
        var inside = block(path);
        var slot = parentSlot(path);
        if (!slot.shape().isVertical())
            throw refused("Unwrap takes a line of a vertical list");
        var body = switch (inside.kind()) {
            case BlockKind.IF -> {
                // Only an if without else or else if unwraps.
                if (inside.slots().size() != 2)
                    throw refused("Remove the else and else if before unwrapping");
                yield inside.slots().get(1);
            }
            case BlockKind.WHILE, BlockKind.DO_WHILE, BlockKind.FOR,
                 BlockKind.SWITCH, BlockKind.COMPOUND ->
                    inside.slot(SlotRole.BODY).orElseThrow(() -> refused("No body"));
            default -> throw refused(inside.kind() + " is not a container");
        };
        for (var item : body.blocks())
            if (!slot.shape().accepts(item.kind()))
                throw refused(item.kind() + " does not fit the " + slot.shape() + " list");
        if (body.isEmpty()) {
            delete(path, 1);
            return;
        }
        var start = RuntimeCompat.getFirst(body.blocks()).start();
        var end = RuntimeCompat.getLast(body.blocks()).end();
        // The statements move from their own column to the container's.
        var inner = Indentation.reindent(text.substring(start, end),
                Indentation.of(text, start), Indentation.of(text, inside.start()), null);
        var splice = add(inside.start(), inside.end(), "", inner, "", false);
        var index = path.index();
        expect(parent(path), path.slot(), slot, index,
                List.of(new Written(splice, body.blocks().size())), index, index + 1);
        focusSplice = splice;
    }

    /// Inserts a copy of a block of a list right after it.
    private void duplicate(BlockPath path) {
        var block = block(path);
        var slot = parentSlot(path);
        if (!slot.shape().isList())
            throw refused("Only a block of a list is duplicated");
        var owner = parent(path);
        var index = path.index();
        // The copy is reindented from the block's own column.
        var splice = insertText(owner, slot, index + 1,
                text.substring(block.start(), block.end()),
                Indentation.of(text, block.start()), null);
        expect(owner, path.slot(), slot, index + 1, List.of(new Written(splice, 1)), 0, 0);
        focusSplice = splice;
    }

    /// Adds an optional part to a block: an `else` or `else if`, a keyword,
    /// a pointer level, an array dimension, an enum's fixed type or the
    /// body of a struct, union or enum.
    private void addPart(BlockPath path, BlockEdit.Part part, String written) {
        var owner = block(path);
        // Only a keyword part takes text.
        var word = written.strip();
        // This is an exclusive or: a keyword part needs text, and any other part must have none.
        if ((part == BlockEdit.Part.KEYWORD) == word.isEmpty())
            throw refused(part == BlockEdit.Part.KEYWORD ? "A keyword part takes its keyword"
                    : "No text");
        var indent = Indentation.of(text, owner.start());
        switch (part) {
            case BlockEdit.Part.ELSE, BlockEdit.Part.ELSE_IF -> {
                requireKind(owner, BlockKind.IF);
                if (part == BlockEdit.Part.ELSE && owner.slot(SlotRole.ELSE).isPresent())
                    throw refused("The if has its else");
                Slot then = null;
                // The loop keeps the last then, so an else if lands after the last else if and
                // before an existing else.
                for (var slot : owner.slots())
                    if (slot.role() == SlotRole.THEN)
                        then = slot;
                Objects.requireNonNull(then, "an if has a then");
                // After a braced then the else follows the closing brace on its
                // line; otherwise it starts a new line.
                var braced = brace(then) >= 0;
                var clause = part == BlockEdit.Part.ELSE ? "else {\n" : "else if (true) {\n";
                // A braced then ends before its `}`, so the text goes one past it. With indent "
                // " and no braces, it writes "\n    else {\n    }".
                add(braced ? then.end() + 1 : then.end(),
                        braced ? then.end() + 1 : then.end(),
                        (braced ? " " : "\n" + indent) + clause + indent + "}", "", "", false);
                var conditions = count(owner, SlotRole.CONDITION);
                // An else if shows up as one more condition slot.
                edited(path, BlockKind.IF, part == BlockEdit.Part.ELSE
                        ? after -> after.slot(SlotRole.ELSE).isPresent()
                        : after -> count(after, SlotRole.CONDITION) == conditions + 1);
            }
            case BlockEdit.Part.KEYWORD -> {
                // A keyword is made only of letters, digits and `_`.
                if (!word.chars().allMatch(c -> c == '_' || Character.isLetterOrDigit(c)))
                    throw refused(word + " is not a keyword");
                var before = keywords(owner);
                if (before.stream().anyMatch(keyword -> keyword.text().equals(word)))
                    throw refused("The " + owner.kind() + " has its " + word);
                var type = owner.slot(SlotRole.TYPE);
                var pointers = fields(owner, FieldRole.POINTER);
                if (SPECIFIERS.contains(word)) {
                    // A specifier goes before the type and before any keyword
                    // already written.
                    var at = type.orElseThrow(() ->
                            refused(owner.kind() + " has no specifiers")).start();
                    // before is in text order, so its first keyword is the earliest.
                    if (!before.isEmpty())
                        at = Math.min(at, RuntimeCompat.getFirst(before).start());
                    add(at, at, "", word, " ", false);
                } else if (!pointers.isEmpty()) {
                    // A qualifier goes behind the last pointer.
                    var at = RuntimeCompat.getLast(pointers).end();
                    // A space follows the qualifier unless white space already does.
                    var after = at < text.length() && isWhiteSpace(text.charAt(at)) ? "" : " ";
                    add(at, at, " ", word, after, false);
                } else {
                    // Otherwise before the type, or before a type block itself.
                    if (type.isEmpty() && owner.kind() != BlockKind.TYPE)
                        throw refused(owner.kind() + " takes no qualifier");
                    var at = type.isPresent() ? type.get().start() : owner.start();
                    add(at, at, "", word, " ", false);
                }
                // A typedef may change the kind of the block, so the kind is
                // not checked then.
                var count = before.size();
                edited(path, word.equals("typedef") ? null : owner.kind(), after ->
                        keywords(after).size() == count + 1);
            }
            case BlockEdit.Part.POINTER -> {
                var pointers = fields(owner, FieldRole.POINTER);
                // The new level stands before the pointers already there, and a
                // first one before the declarator's name.
                var at = !pointers.isEmpty() ? RuntimeCompat.getFirst(pointers).start()
                        : owner.field(FieldRole.NAME)
                        .orElseThrow(() -> noDeclarator(owner)).start();
                add(at, at, "", "*", "", false);
                var count = pointers.size();
                edited(path, owner.kind(), after -> fields(after, FieldRole.POINTER).size() == count + 1);
            }
            case BlockEdit.Part.ARRAY -> {
                var name = owner.field(FieldRole.NAME)
                        .orElseThrow(() -> noDeclarator(owner));
                // behind the name and whatever dimensions already stand
                var at = name.end();
                // Each pass skips white space and, at a `[`, jumps past its `]`. For `a[2] [3]`,
                // the new dimension goes behind `[3]`.
                for (var next = forward(at); next < text.length() && text.charAt(next) == '['; next = forward(at))
                    at = closing(next) + 1;
                // A parameter or an initialized declarator takes an open
                // dimension, any other a size of 1.
                var open = owner.kind() == BlockKind.PARAMETER
                        || owner.slot(SlotRole.INITIALIZER)
                        .filter(slot -> !slot.isEmpty()).isPresent();
                add(at, at, "", open ? "[]" : "[1]", "", false);
                var count = arrays(owner).size();
                edited(path, owner.kind(), after -> arrays(after).size() == count + 1);
            }
            case BlockEdit.Part.FIXED_TYPE -> {
                requireKind(owner, BlockKind.ENUM);
                if (owner.slot(SlotRole.TYPE).isPresent())
                    throw refused("The enum has its fixed type");
                var at = tagEnd(owner);
                add(at, at, " : ", "int", "", false);
                edited(path, owner.kind(), after -> after.slot(SlotRole.TYPE).isPresent());
            }
            case BlockEdit.Part.DEFINITION -> {
                // Refuses anything but a struct, union or enum.
                tagEnd(owner);
                if (body(owner).isPresent())
                    throw refused("The " + owner.kind() + " has its body");
                // Behind the fixed type when there is one.
                var at = owner.slot(SlotRole.TYPE).map(Slot::end)
                        .orElseGet(() -> tagEnd(owner));
                // `enum Color` gets `Color_0`, and an enum without a name gets `E_0`.
                var entry = owner.kind() == BlockKind.ENUM
                        ? owner.field(FieldRole.NAME).map(Field::text).orElse("E") + "_0"
                        : "int x;";
                add(at, at, " {\n" + indent + unit + entry + "\n" + indent + "}", "", "", false);
                edited(path, owner.kind(), after -> body(after).isPresent());
            }
        }
    }

    /// Removes one occurrence of an optional part of a block.
    private void removePart(BlockPath path, BlockEdit.Part part, int occurrence) {
        var owner = block(path);
        switch (part) {
            case BlockEdit.Part.ELSE -> {
                requireKind(owner, BlockKind.IF);
                var slots = owner.slots();
                var last = RuntimeCompat.getLast(slots);
                if (last.role() != SlotRole.ELSE || occurrence != 0)
                    throw refused("No else " + occurrence);
                // An if's slots run condition, then, condition, then, and so on, then else. This
                // removes from the end of the last then, past its brace, to the end of the else.
                remove(end(slots.get(slots.size() - 2)), end(last));
                edited(path, BlockKind.IF, after -> after.slot(SlotRole.ELSE).isEmpty());
            }
            case BlockEdit.Part.ELSE_IF -> {
                requireKind(owner, BlockKind.IF);
                var conditions = count(owner, SlotRole.CONDITION);
                // conditions includes the if's own, so else ifs are numbered 0 to conditions - 2.
                if (occurrence < 0 || occurrence + 1 >= conditions)
                    throw refused("No else if " + occurrence);
                var slots = owner.slots();
                // Else if k has its condition at slot 2 + 2k and its then at 3 + 2k. The removal
                // starts after the then before it, at slot 1 + 2k.
                remove(end(slots.get(1 + 2 * occurrence)), end(slots.get(3 + 2 * occurrence)));
                edited(path, BlockKind.IF, after ->
                        count(after, SlotRole.CONDITION) == conditions - 1);
            }
            case BlockEdit.Part.DEFINITION -> {
                var body = body(owner).orElseThrow(() -> refused("No body"));
                // Only a named tag loses its body.
                if (occurrence != 0 || owner.field(FieldRole.NAME).isEmpty())
                    throw refused("An anonymous " + owner.kind() + " keeps its body");
                // Runs from the white space before `{` through the closing `}`.
                remove(back(brace(body)), body.end() + 1);
                edited(path, owner.kind(), after -> body(after).isEmpty());
            }
            case BlockEdit.Part.FIXED_TYPE -> {
                requireKind(owner, BlockKind.ENUM);
                var type = owner.slot(SlotRole.TYPE)
                        .orElseThrow(() -> refused("No fixed type"));
                if (occurrence != 0)
                    throw refused("No fixed type " + occurrence);
                // colon is one before the white space that precedes the type, and the removal also
                // takes the white space before the colon.
                var colon = back(type.start()) - 1;
                remove(back(colon), type.end());
                edited(path, owner.kind(), after -> after.slot(SlotRole.TYPE).isEmpty());
            }
            case BlockEdit.Part.ARRAY -> {
                // The occurrence counts the dimensions in text order.
                var arrays = arrays(owner);
                var array = nth(arrays, occurrence);
                // The `[` is searched backward from the dimension's start, and its matching `]`
                // ends the removal.
                var open = text.lastIndexOf('[', array.start() - 1);
                remove(open, closing(open) + 1);
                edited(path, owner.kind(), after -> arrays(after).size() == arrays.size() - 1);
            }
            case BlockEdit.Part.POINTER -> {
                var pointers = fields(owner, FieldRole.POINTER);
                var pointer = nth(pointers, occurrence);
                var end = pointer.end();
                // The keywords and attributes behind the pointer go with it, up
                // to the next other field.
                for (var field : owner.fields()) {
                    if (field.start() < end)
                        continue;
                    if (field.role() != FieldRole.KEYWORD
                            && field.role() != FieldRole.ATTRIBUTE) {
                        end = field.start();
                        break;
                    }
                    end = field.end();
                }
                remove(pointer.start(), Math.max(end, pointer.end()));
                edited(path, owner.kind(), after -> fields(after, FieldRole.POINTER).size()
                        == pointers.size() - 1);
            }
            case BlockEdit.Part.KEYWORD -> {
                var keywords = keywords(owner);
                var keyword = nth(keywords, occurrence);
                // The white space after the keyword goes with it.
                remove(keyword.start(), forward(keyword.end()));
                // Removing a typedef may change the kind of the block, so the
                // kind is not checked then.
                edited(path, keyword.text().equals("typedef") ? null : owner.kind(),
                        after -> keywords(after).size() == keywords.size() - 1);
            }
        }
    }

    /// Splits the leading `#include` lines off a written text, has the ones
    /// the document lacks written at its top, and returns the rest.
    private String external(String written) {
        var content = written.replace("\r\n", "\n");
        var lines = content.split("\n", -1);
        var first = 0;
        // Blank lines between or before the leading includes are split off with them.
        while (first < lines.length && (lines[first].isBlank()
                || lines[first].strip().startsWith("#include")))
            first++;
        var body = String.join("\n", List.of(lines).subList(first, lines.length)).strip();
        if (body.isEmpty()) {
            // A text of includes alone is written as it is.
            var whole = String.join("\n", lines).strip();
            if (whole.isEmpty())
                throw refused("No text to write");
            return whole;
        }
        var missing = new ArrayList<String>();
        for (var i = 0; i < first; i++) {
            var line = lines[i].strip();
            // A line repeated in the text is added once, and one whose header a top-level include
            // already names is not added.
            if (!line.isEmpty() && !missing.contains(line)
                    && !included(line.substring("#include".length()).strip()))
                missing.add(line);
        }
        if (!missing.isEmpty())
            includes(missing);
        return body;
    }

    /// A text written into a clause drops its trailing `;`, which the
    /// clause keeps itself.
    private static String clause(Slot slot, String content) {
        if (slot.shape() == SlotShape.CLAUSE && content.endsWith(";")) {
            var expression = content.substring(0, content.length() - 1).strip();
            if (expression.isEmpty())
                throw refused("No text to write");
            return expression;
        }
        return content;
    }

    /// Where a socket's occupant ends for a replacement: before the `;` of
    /// a clause.
    private int clauseEnd(Slot slot, Block block) {
        var take = slot.shape() == SlotShape.CLAUSE && text.charAt(block.end() - 1) == ';';
        return take ? block.end() - 1 : block.end();
    }

    /// Whether a top-level include of the header is in the document.
    private boolean included(String header) {
        for (var block : document.items())
            if (block.kind() == BlockKind.INCLUDE
                    && block.field(FieldRole.HEADER).map(Field::text).orElse("").equals(header))
                return true;
        return false;
    }

    /// Writes the missing includes after the last top-level include, or at
    /// the top of a file that has none.
    private void includes(List<String> lines) {
        var joined = String.join("\n", lines);
        // includeCount lets the check expect one block for each written line.
        includeCount = lines.size();
        var items = document.items();
        for (var i = items.size() - 1; i >= 0; i--)
            if (items.get(i).kind() == BlockKind.INCLUDE) {
                var after = items.get(i).end();
                // includeAfter is the item index of the last top-level include.
                includeAfter = i;
                includeSplice = add(after, after, "\n", joined, "", false);
                return;
            }
        // The top of the file, past a byte order mark.
        var top = !text.isEmpty() && text.charAt(0) == '\ufeff' ? 1 : 0;
        // A blank line separates the includes from text on the line after them.
        var after = text.length() == top || text.charAt(top) == '\n' ? "\n" : "\n\n";
        includeSplice = add(top, top, "", joined,
                text.isBlank() ? "\n" : after, false);
    }

    /// Adds the comma missing after the last enumerator before the index.
    private void commaAfterPrevious(List<Block> blocks, int index) {
        // Non-enumerator blocks of the list are skipped. The nearest enumerator ends the search
        // whether or not it has a comma.
        for (var i = index - 1; i >= 0; i--)
            if (blocks.get(i).kind() == BlockKind.ENUMERATOR) {
                var next = forward(blocks.get(i).end());
                if (next >= text.length() || text.charAt(next) != ',')
                    add(blocks.get(i).end(), blocks.get(i).end(), ",", "", "", false);
                return;
            }
    }

    /// Inserts text into a list at an index, with the separators and the
    /// indentation of the list; returns the splice.
    private int insertText(@Nullable Block owner, Slot slot, int index, String content,
            String baseline, @Nullable String convert) {
        var blocks = slot.blocks();
        if (!slot.shape().isVertical()) {
            // A list on one line separates its blocks with commas.
            var grouping = grouping(slot);
            // In an empty one-line list, the new text replaces the slot's whole range.
            if (blocks.isEmpty()) {
                // Before a `...` the text takes a comma.
                var variadic = owner != null && ellipsis(owner, slot.end()) != null;
                return add(slot.start(), slot.end(), "", content, variadic ? ", " : "", grouping);
            }
            if (index < blocks.size()) {
                var start = blocks.get(index).start();
                // Before the block at the index, the comma follows the new text.
                return add(start, start, "", content, ", ", grouping);
            }
            var last = RuntimeCompat.getLast(blocks).end();
            return add(last, last, ", ", content, "", grouping);
        }
        var indent = indentAt(owner, slot, index);
        var body = Indentation.reindent(content, baseline, indent, convert);
        if (blocks.isEmpty()) {
            if (owner == null)
                // An empty top-level list takes the whole text.
                return add(0, text.length(), "", body, "\n", false);
            // An empty body takes the text on a line of its own.
            var outer = Indentation.of(text, owner.start());
            // The white space after the slot's start is replaced, and the closing line gets the
            // owner's indentation.
            return add(slot.start(), forward(slot.start()), "\n" + indent, body, "\n" + outer, false);
        }
        if (owner != null && slot.shape() == SlotShape.STATEMENTS) {
            // An unbraced body gets braces.
            var brace = brace(slot);
            if (brace < 0)
                return braceBody(owner, slot, index, body, indent);
        }
        var enumerators = slot.shape() == SlotShape.ENUMERATORS;
        var last = RuntimeCompat.getLast(blocks);
        // Appending after a final enumerator writes its comma in the same splice. Otherwise
        // commaAfterPrevious adds the comma, so it is never written twice.
        var commaBefore = enumerators && index == blocks.size()
                && last.kind() == BlockKind.ENUMERATOR;
        if (enumerators && !commaBefore)
            // Enumerators are separated by commas, so the one before the new
            // text needs its own.
            commaAfterPrevious(blocks, index);
        if (index < blocks.size()) {
            var start = blocks.get(index).start();
            if (Indentation.startsLine(text, start))
                return add(start, start, "", body, (enumerators ? "," : "") + "\n" + indent, false);
            if (enumerators) {
                // Enumerators written on one line stay on it.
                return add(start, start, "", body, ", ", false);
            }
            // A block sharing its line with the one before gets the new text on
            // a line between them.
            var gap = Math.max(back(start), slot.start());
            // The white space between the two blocks is replaced, but never from before the slot's
            // start.
            return add(gap, start, "\n" + indent, body, "\n" + indent, false);
        }
        var before = enumerators
                ? (commaBefore ? "," : "") + (Indentation.startsLine(text, last.start()) ? "\n" + indent : " ")
                : "\n" + indent;
        return add(last.end(), last.end(), before, body, "", false);
    }

    /// Braces an unbraced body while inserting into it: the statements
    /// before and after the index go on lines of their own around the new
    /// text, and the closing brace on the owner's column.
    private int braceBody(Block owner, Slot slot, int index, String body, String indent) {
        var blocks = slot.blocks();
        // split is where the new text goes: before the block at the index, or at the slot's end.
        var split = index < blocks.size() ? blocks.get(index).start() : slot.end();
        var oldIndent = Indentation.of(text, slot.start());
        var head = Indentation.reindent(text.substring(slot.start(), split).strip(),
                oldIndent, indent, null);
        var tail = Indentation.reindent(text.substring(split, slot.end()).strip(),
                oldIndent, indent, null);
        var outer = Indentation.of(text, owner.start());
        openBrace(slot);
        // The rewrite starts at the white space before the body. openBrace's insertion at the
        // token end sorts before it, even at the same offset.
        return add(back(slot.start()), slot.end(),
                (head.isEmpty() ? "" : "\n" + indent + head) + "\n" + indent, body,
                (tail.isEmpty() ? "" : "\n" + indent + tail) + "\n" + outer + "}", false);
    }

    /// Writes ` {` after the last token before the slot, so that a comment
    /// there does not swallow it.
    private void openBrace(Slot slot) {
        var after = token(slot.start());
        add(after, after, " {", "", "", false);
    }

    /// Removes the blocks first to last of a list, with the separator the
    /// list's shape uses: a line of a vertical list, a comma otherwise.
    private void remove(@Nullable Block owner, Slot slot, int first, int last) {
        var blocks = slot.blocks();
        var start = blocks.get(first).start();
        var end = blocks.get(last).end();
        var all = first == 0 && last == blocks.size() - 1;
        var enumerators = slot.shape() == SlotShape.ENUMERATORS
                && blocks.subList(first, last + 1).stream().anyMatch(b -> b.kind() == BlockKind.ENUMERATOR);
        if (slot.shape().isVertical() && !enumerators) {
            if (all && owner != null && slot.shape() == SlotShape.STATEMENTS && brace(slot) < 0) {
                // Emptying an unbraced body leaves empty braces.
                openBrace(slot);
                add(back(slot.start()), slot.end(), "\n" + Indentation.of(text, owner.start()) + "}", "", "", false);
                return;
            }
            if (!Indentation.startsLine(text, start)) {
                // A run that does not start its line goes with the white space
                // before it.
                remove(back(start), end);
                return;
            }
            // The value is -1 when the run sits on the last line without a line end, and the else
            // branch then takes it.
            var lineEnd = text.indexOf('\n', end);
            if (lineEnd >= 0 && text.substring(end, lineEnd).isBlank())
                // The lines of the run go whole.
                remove(Indentation.lineStart(text, start), lineEnd + 1);
            else
                // Text after the run on its line moves up to its start.
                remove(start, forward(end));
            return;
        }
        if (all && (slot.shape() == SlotShape.DECLARATORS
                || slot.shape() == SlotShape.ASSOCIATIONS))
            throw refused("The last of the " + slot.role() + " stays");
        if (last + 1 < blocks.size())
            remove(start, blocks.get(last + 1).start());
        else if (first > 0)
            remove(blocks.get(first - 1).end(), end);
        else {
            // The only blocks of a list go with the comma after them, but not
            // with a `...` that follows.
            var ellipsis = owner == null ? null : ellipsis(owner, end);
            var next = forward(end);
            if (ellipsis != null)
                end = ellipsis.start();
            else if (next < text.length() && text.charAt(next) == ',')
                end = next + 1;
            remove(start, end);
        }
    }

    /// Removes a range, keeping a space between words it would join.
    private void remove(int start, int end) {
        add(start, end, identifier(start - 1) && identifier(end) ? " " : "", "", "", false);
    }

    /**
     * Parenthesizes a block that starts its slot.
     */
    private void parenthesize(Slot slot, Block block) {
        if (slot.start() == block.start()) {
            add(block.start(), block.start(), "(", "", "", false);
            add(block.end(), block.end(), ")", "", "", false);
        }
    }

    /**
     * Returns the splice's index, which starts, focusSplice and Written refer to. from and to mark
     * the content between before and after.
     */
    private int add(int start, int end, String before, String content, String after,
                    boolean grouping) {
        splices.add(new Splice(start, end, before + content + after, before.length(),
                before.length() + content.length(), grouping));
        return splices.size() - 1;
    }

    /// What the projected document must hold in a slot: the blocks outside
    /// skipFrom..skipTo kept in order, with the written ones at `at`. The
    /// slot is found again through where its owner moved.
    private void expect(@Nullable Block owner, int index, Slot slot, int at,
            List<Expected> written, int skipFrom, int skipTo) {
        var expected = new ArrayList<Expected>();
        var blocks = slot.blocks();
        // The loop runs one past the last block, so a written run appended at the end (at equal to
        // the size) still gets its place.
        for (var i = 0; i <= blocks.size(); i++) {
            // Includes written by the edit stand after the last existing
            // top-level include.
            if (owner == null && includeSplice >= 0 && i == includeAfter + 1)
                expected.add(new Written(includeSplice, includeCount));
            // An at of -1 matches no index and expects nothing written.
            if (i == at)
                expected.addAll(written);
            if (i < blocks.size() && (i < skipFrom || i >= skipTo))
                expected.add(new Kept(blocks.get(i).kind(), block -> true, false));
        }
        checks.add(new Check(owner, index, slot, expected));
    }

    /// Expects the block at the path to stay in its slot, of the kind if one
    /// is given and passing the test; it takes the focus.
    private void edited(BlockPath path, @Nullable BlockKind kind, Predicate<Block> matches) {
        var index = path.index();
        expect(parent(path), path.slot(), parentSlot(path), index,
                List.of(new Kept(kind, matches, true)), index, index + 1);
    }

    /// Puts the splices into the text in order, projects it and checks
    /// every expectation, then produces the text edits and the focus.
    private BlockChange finish() {
        // A failed attempt is tried once more with the grouping splices
        // parenthesized.
        for (var attempt = 0; ; attempt++) {
            var order = new ArrayList<Integer>();
            for (var i = 0; i < splices.size(); i++)
                order.add(i);
            // Equal starts are ordered by end, so an insertion at an offset (start equal to end)
            // goes before a replacement that begins there. An example is openBrace's ` {` ahead of
            // braceBody's rewrite when no comment lies between them. The sort is stable, so
            // splices with the same start and end keep the order they were added in.
            order.sort(Comparator.<Integer>comparingInt(i -> splices.get(i).start())
                    .thenComparingInt(i -> splices.get(i).end()));

            var result = new StringBuilder();
            starts = new int[splices.size()];
            var cursor = 0;
            for (var i : order) {
                var splice = splices.get(i);
                // After the sort, a splice that starts before the previous one ended is refused.
                // Two insertions at the same offset are allowed.
                if (splice.start() < cursor)
                    throw refused("The edit overlaps itself at " + splice.start());
                result.append(text, cursor, splice.start());
                // starts[i] is where splice i's text begins in the changed text. Together with
                // from and to, it locates the written content: a splice landing at 40 with from 2
                // and to 9 wrote its content at 42..49.
                starts[i] = result.length();
                result.append(splice.text());
                cursor = splice.end();
            }
            result.append(text, cursor, text.length());
            var changed = result.toString();

            var errors = new int[]{0};
            var after = Projector.project(document.path(), changed, headers, false,
                    count -> errors[0] = count);
            // matches sets focused only when a whole check holds, so it is cleared before every
            // attempt.
            focused = null;
            // allMatch stops at the first failed check. The unchanged text's error count is
            // projected only after every check holds and the changed text has errors.
            if (checks.stream().allMatch(check -> holds(after, check))
                    && addsNoError(errors[0])) {
                var lines = LineMap.of(text);
                var edits = new ArrayList<TextEdit>();
                for (var i : order) {
                    var splice = splices.get(i);
                    edits.add(new TextEdit(Positions.toRange(lines, splice.start(), splice.end()),
                            splice.text()));
                }
                Block edited = focused;
                // The selection is the focused splice's written content. Without such a splice, it
                // is the kept block marked as focus, or else the remembered offset carried into
                // the changed text.
                var start = focusSplice >= 0
                        ? starts[focusSplice] + splices.get(focusSplice).from() : edited != null
                        ? edited.start() : map(focusOffset, focusInside);
                var end = focusSplice >= 0
                        ? starts[focusSplice] + splices.get(focusSplice).to() : edited != null
                        ? edited.end() : start;
                return new BlockChange(edits, start, end, after);
            }
            // The second attempt is the last. Without any grouping splice there is nothing to
            // retry, so both cases end in the refusal.
            if (attempt > 0 || !regroup())
                throw refused("The new text does not project to what the edit writes,"
                        + " or adds errors");
        }
    }

    /// Whether the changed text has no more errors than the unchanged one,
    /// whose count is measured only when the changed text has any.
    private boolean addsNoError(int errors) {
        // errorsBefore stays -1 until needed and then holds for the retry, so the unchanged text
        // is projected at most once.
        if (errors > 0 && errorsBefore < 0) {
            var count = new int[]{0};
            Projector.project(document.path(), text, headers, false, found -> count[0] = found);
            errorsBefore = count[0];
        }
        // Over a text that already has errors, an edit passes as long as the count does not grow.
        return errors == 0 || errors <= errorsBefore;
    }

    /// Parenthesizes the content of every grouping splice; whether there
    /// was any.
    private boolean regroup() {
        var retry = false;
        for (var i = 0; i < splices.size(); i++) {
            var splice = splices.get(i);
            if (splice.grouping()) {
                // parenthesized clears grouping, so a splice is wrapped at most once.
                splices.set(i, splice.parenthesized());
                retry = true;
            }
        }
        return retry;
    }

    private boolean holds(BlockDocument after, Check check) {
        var owner = check.owner();
        if (owner == null)
            // The top-level items are checked directly.
            return matches(after.text(), after.items(), check.expected());
        // A splice inserted exactly at the owner's start or end may belong to the owner or stand
        // outside it, so both mappings are taken. kept puts the offset before text inserted there,
        // and consumed puts it after.
        var consumed = map(owner.start(), false);
        var kept = map(owner.start(), true);
        var endKept = map(owner.end(), true);
        var endConsumed = map(owner.end(), false);
        // A splice at the owner's start may stand before or inside it, so the
        // owner is looked for at both offsets.
        for (var start : consumed == kept
                ? new int[]{kept} : new int[]{kept, consumed}) {
            var candidates = startingAt(after, start, owner.kind());
            // Candidates that end where the owner ends come first.
            candidates.sort(Comparator.comparing(candidate ->
                    candidate.end() != endKept && candidate.end() != endConsumed));
            for (var candidate : candidates) {
                // A candidate of the owner's kind with fewer slots cannot hold the checked slot.
                if (check.index() >= candidate.slots().size())
                    continue;
                var slot = candidate.slots().get(check.index());
                if (slot.role() == check.slot().role() && slot.shape() == check.slot().shape()
                        && matches(after.text(), slot.blocks(), check.expected()))
                    return true;
            }
        }
        return false;
    }

    /// The projected blocks must go through the expected occupants in
    /// order, the written ones exactly over their splice's content, each
    /// kept one a block of its kind that passes its test.
    private boolean matches(String changed, List<Block> blocks, List<Expected> expected) {
        var i = 0;
        Block edited = null;
        for (var entry : expected)
            switch (entry) {
                case Kept kept -> {
                    if (i >= blocks.size() || (kept.kind() != null
                            && blocks.get(i).kind() != kept.kind())
                            || !kept.test().test(blocks.get(i)))
                        return false;
                    if (kept.focus())
                        edited = blocks.get(i);
                    i++;
                }
                case Written written -> {
                    var splice = splices.get(written.splice());
                    var start = starts[written.splice()] + splice.from();
                    var end = starts[written.splice()] + splice.to();
                    // Written blocks must start exactly at the splice's content, not at the
                    // separators around it.
                    if (i >= blocks.size() || blocks.get(i).start() != start)
                        return false;
                    var first = i;
                    // Every block that starts before the content's end counts as written by this
                    // splice.
                    while (i < blocks.size() && blocks.get(i).start() < end)
                        i++;
                    // The written blocks may also take the `;` right after the
                    // content.
                    var span = blocks.get(i - 1).end();
                    // Content written at 10..15 may project as a block 10..16 when the changed
                    // text has `;` at 15.
                    var extra = span == end || (span == end + 1 && changed.charAt(end) == ';');
                    // A count of -1 accepts any number of blocks. Any other count must match
                    // exactly.
                    if (!extra || written.count() >= 0 && i - first != written.count())
                        return false;
                }
            }
        // A projected block beyond the expected ones fails the check.
        if (i != blocks.size())
            return false;
        // The focus is recorded only for a slot that matched completely.
        if (edited != null)
            focused = edited;
        return true;
    }

    /// The blocks of a kind that start at an offset, among the blocks that
    /// contain it at every depth.
    private static List<Block> startingAt(BlockDocument document, int offset, BlockKind kind) {
        var found = new ArrayList<Block>();
        var blocks = document.items();
        while (true) {
            Block containing = null;
            for (var candidate : blocks)
                if (candidate.start() <= offset && offset < candidate.end()) {
                    containing = candidate;
                    break;
                }
            if (containing == null)
                return found;
            // Blocks of the kind may nest with the same start, so each depth can add one.
            if (containing.start() == offset && containing.kind() == kind)
                found.add(containing);
            List<Block> deeper = null;
            for (var slot : containing.slots())
                if (slot.start() <= offset && offset < slot.end()) {
                    deeper = slot.blocks();
                    break;
                }
            if (deeper == null)
                return found;
            blocks = deeper;
        }
    }

    /**
     * Where an offset of the unchanged text lies in the changed text: it
     * moves by the length change of every splice before it. With
     * {@code inside}, an insertion at the offset itself counts as after it.
     */
    private int map(int offset, boolean inside) {
        var shift = 0;
        // Only splices ending at or before the offset shift it, and one that spans the offset
        // leaves it as it is. Replacing 10..14 with 7 characters moves offset 20 to 23. With
        // inside, an insertion at 20 itself leaves 20 at 20.
        for (var splice : splices)
            if (splice.end() <= offset && (!inside || splice.start() < offset))
                shift += splice.text().length() - (splice.end() - splice.start());
        return offset + shift;
    }

    private void focusAfter(Slot slot, int index) {
        if (index + 1 < slot.blocks().size()) {
            focusOffset = slot.blocks().get(index + 1).start();
            focusInside = false;
        } else {
            focusOffset = slot.end();
            focusInside = true;
        }
    }

    private Block block(BlockPath path) {
        return document.resolve(path).orElseThrow(() -> refused("No block at " + path));
    }

    private Slot slot(@Nullable BlockPath owner, int index) {
        return document.slot(owner, index).orElseThrow(() ->
                refused("No slot " + index + " at " + owner));
    }

    private @Nullable Block owner(@Nullable BlockPath owner) {
        return owner == null ? null : block(owner);
    }

    private @Nullable Block parent(BlockPath path) {
        return owner(path.parent().orElse(null));
    }

    private Slot parentSlot(BlockPath path) {
        return slot(path.parent().orElse(null), path.slot());
    }

    /// The path to another index of the same slot.
    private static BlockPath sibling(BlockPath path, int index) {
        var steps = new ArrayList<>(path.steps());
        steps.set(steps.size() - 1, index);
        return new BlockPath(steps);
    }

    /// Whether the path leads to the prefix's block or into it.
    private static boolean startsWith(BlockPath path, BlockPath prefix) {
        var steps = path.steps();
        return steps.size() >= prefix.steps().size()
                && steps.subList(0, prefix.steps().size()).equals(prefix.steps());
    }

    /// The indentation of a new block: that of the block at or before the
    /// index, else of any block that starts a line, else the owner's plus
    /// one unit, or none at the top level.
    private String indentAt(@Nullable Block owner, Slot slot, int index) {
        var blocks = slot.blocks();
        // The block at the index is tried first, then the one before it.
        for (var i : new int[]{index, index - 1}) {
            if (i >= 0 && i < blocks.size()
                    && Indentation.startsLine(text, blocks.get(i).start()))
                return Indentation.of(text, blocks.get(i).start());
        }
        for (var block : blocks)
            if (Indentation.startsLine(text, block.start()))
                return Indentation.of(text, block.start());
        return owner == null ? "" : Indentation.of(text, owner.start()) + unit;
    }

    /// The offset of a slot's opening brace, past the comments before the
    /// slot, or -1 when it has none.
    private int brace(Slot slot) {
        var at = token(slot.start());
        // at is the end of the previous token, so its last character, at at - 1, is tested for
        // `{`.
        return at > 0 && text.charAt(at - 1) == '{' ? at - 1 : -1;
    }

    /// The end of a slot with its closing brace, if it is braced.
    private int end(Slot slot) {
        // One past the slot's end takes the closing `}`.
        return brace(slot) >= 0 ? slot.end() + 1 : slot.end();
    }

    /// The end of the last token before an offset, skipping white space and
    /// comments.
    private int token(int offset) {
        var at = back(offset);
        // Scanning from the last comment down skips several comments in a row, each ending where
        // the white space before the previous one starts.
        for (var i = comments.size() - 1; i >= 0; i--)
            if (comments.end(i) == at)
                at = back(comments.start(i));
        return at;
    }

    /// The `]` that closes the `[` at an offset.
    private int closing(int open) {
        var depth = 0;
        for (var i = open; i < text.length(); i++) {
            // Nested brackets are counted: for `[a[1]]` at offset 0, the last `]` is returned.
            depth += text.charAt(i) == '[' ? 1 : text.charAt(i) == ']' ? -1 : 0;
            if (depth == 0)
                return i;
        }
        throw refused("No ] closes offset " + open);
    }

    /// A space where a written word character would touch a word of the
    /// text at the offset.
    private String gap(int offset, char written) {
        return (written == '_' || Character.isLetterOrDigit(written))
                && identifier(offset) ? " " : "";
    }

    private boolean identifier(int offset) {
        if (offset < 0 || offset >= text.length())
            return false;
        var c = text.charAt(offset);
        return c == '_' || Character.isLetterOrDigit(c);
    }

    private int back(int offset) {
        var back = offset;
        while (back > 0 && isWhiteSpace(text.charAt(back - 1)))
            back--;
        return back;
    }

    private int forward(int offset) {
        var forward = offset;
        while (forward < text.length() && isWhiteSpace(text.charAt(forward)))
            forward++;
        return forward;
    }

    private static boolean isWhiteSpace(char c) {
        return BlockDocument.isWhiteSpace(c);
    }

    /// Whether a slot takes binary expressions, whose written text may need
    /// parentheses.
    private static boolean grouping(Slot slot) {
        return slot.shape().accepts(BlockKind.BINARY);
    }

    /// The text a required socket is reset to.
    private static String defaultOf(Block owner, Slot slot) {
        if (slot.shape() == SlotShape.TYPE)
            return "int";
        if (slot.shape() == SlotShape.CONDITION)
            return "true";
        return switch (owner.kind()) {
            case BlockKind.COMPOUND_LITERAL -> "{0}";
            case BlockKind.BIT_INT -> "8";
            default -> "0";
        };
    }

    /// The `...` field of a block at or after an offset.
    private static @Nullable Field ellipsis(Block owner, int from) {
        for (var field : owner.fields())
            if (field.role() == FieldRole.ELLIPSIS && field.start() >= from)
                return field;
        return null;
    }

    /// The fields of one role, in order.
    private static List<Field> fields(Block block, FieldRole role) {
        return block.fields().stream().filter(field -> field.role() == role).toList();
    }

    /// The keywords of a block together with those of a type block in its
    /// type slot, in text order.
    private static List<Field> keywords(Block block) {
        var keywords = new ArrayList<>(fields(block, FieldRole.KEYWORD));
        block.slot(SlotRole.TYPE).filter(slot -> !slot.isEmpty()
                && RuntimeCompat.getFirst(slot.blocks()).kind() == BlockKind.TYPE)
                .ifPresent(slot -> keywords.addAll(fields(RuntimeCompat.getFirst(slot.blocks()),
                        FieldRole.KEYWORD)));
        keywords.sort(Comparator.comparingInt(Field::start));
        return keywords;
    }

    /// The array dimensions of a block in text order: its size slots and
    /// the `*` of its unspecified sizes.
    private static List<Ranged> arrays(Block block) {
        var arrays = new ArrayList<Ranged>();
        // The width of a bit-precise integer is not a dimension.
        if (block.kind() == BlockKind.BIT_INT)
            return arrays;
        for (var slot : block.slots())
            if (slot.role() == SlotRole.SIZE)
                arrays.add(slot);
        for (var field : block.fields())
            if (field.role() == FieldRole.OPERATOR && field.text().equals("*"))
                arrays.add(field);
        arrays.sort(Comparator.comparingInt(Ranged::start));
        return arrays;
    }

    private static int count(Block block, SlotRole role) {
        return (int) block.slots().stream().filter(slot -> slot.role() == role).count();
    }

    /// The body slot of an enum or a struct-like.
    private static Optional<Slot> body(Block block) {
        return block.slot(block.kind() == BlockKind.ENUM
                ? SlotRole.ENUMERATORS : SlotRole.MEMBERS);
    }

    /// The end of the last field but notes of a struct, union or enum.
    private int tagEnd(Block block) {
        if (block.kind() != BlockKind.STRUCT && block.kind() != BlockKind.UNION
                && block.kind() != BlockKind.ENUM)
            throw refused(block.kind() + " is not a struct, union or enum");
        // Notes are left out of the end. getAsInt throws when the block has no other field.
        return block.fields().stream().filter(field -> field.role() != FieldRole.NOTE)
                .mapToInt(Field::end).max().getAsInt();
    }

    /// Whether two blocks hold slots of the same roles and shapes, holding
    /// blocks of the same kinds.
    private static boolean sameSlots(Block before, Block after) {
        if (before.slots().size() != after.slots().size())
            return false;
        for (var i = 0; i < before.slots().size(); i++) {
            var a = before.slots().get(i);
            var b = after.slots().get(i);
            if (a.role() != b.role() || a.shape() != b.shape()
                    || !a.blocks().stream().map(Block::kind).toList()
                    .equals(b.blocks().stream().map(Block::kind).toList()))
                return false;
        }
        return true;
    }

    private static <T> T nth(List<T> parts, int occurrence) {
        if (occurrence < 0 || occurrence >= parts.size())
            throw refused("No part " + occurrence);
        return parts.get(occurrence);
    }

    private static void requireKind(Block block, BlockKind kind) {
        if (block.kind() != kind)
            throw refused("The part goes on " + kind + ", not " + block.kind());
    }

    private static IllegalArgumentException noDeclarator(Block block) {
        return refused(block.kind() + " has no declarator");
    }

    private static IllegalArgumentException refused(String reason) {
        return new IllegalArgumentException(reason);
    }

    /// A replacement of the text from start to end; `from` and `to` bound
    /// the written content inside the replacement text, without its
    /// separators.
    private record Splice(int start, int end, String text, int from, int to, boolean grouping) {
        Splice parenthesized() {
            // from and to move one past the `(`, so they still bound the content: 3..8 become 4..9
            // in the new text.
            return new Splice(start, end, text.substring(0, from) + "("
                    + text.substring(from, to) + ")" + text.substring(to), from + 1, to + 1, false);
        }
    }

    /// What one slot of the projected document must hold. The owner is
    /// null for the top-level list.
    private record Check(@Nullable Block owner, int index, Slot slot, List<Expected> expected) {}

    /// What stands at a position of a slot: the blocks written by a splice,
    /// or a kept block.
    private sealed interface Expected {}

    /**
     * A count of -1 accepts any number of blocks.
     */
    private record Written(int splice, int count) implements Expected {}

    /**
     * A null kind accepts any kind, and focus marks the block that takes the selection.
     */
    private record Kept(@Nullable BlockKind kind, Predicate<Block> test, boolean focus)
            implements Expected {}
}
