package telretra.lang.edit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import telretra.lang.source.LineMap;

/**
 * A replacement of a range of text.
 *
 * <p>
 * An insertion is an edit with an empty range and a deletion one with empty text.
 *
 * @param range   the range replaced; empty for an insertion
 * @param newText the text to put there; empty for a deletion
 */
public record TextEdit(Range range, String newText) {

    /** An insertion at a position. */
    public static TextEdit insert(Position position, String text) {
        return new TextEdit(Range.at(position), text);
    }

    /** A deletion of a range. */
    public static TextEdit delete(Range range) {
        return new TextEdit(range, "");
    }

    /** An edit replacing a whole document, positioned against the text it replaces. */
    public static TextEdit replaceAll(String text, String newText) {
        // The end position comes from the old text's length, so the range covers all of it.
        LineMap lines = LineMap.of(text);
        return new TextEdit(new Range(Position.START, Positions.toPosition(lines, text.length())), newText);
    }

    /** The text this edit produces when applied to the given one. */
    public String applyTo(String text) {
        LineMap lines = LineMap.of(text);
        // Positions past the text clamp to it, so an out-of-range edit degrades to an append.
        int start = Positions.toOffset(lines, text, range.start());
        int end = Positions.toOffset(lines, text, range.end());
        return text.substring(0, start) + newText + text.substring(end);
    }

    /**
     * The text that applying several edits produces.
     *
     * <p>
     * The edits must not overlap one another. Zero-width insertions at one point are accepted, in
     * the order they were given.
     */
    public static String applyAll(String text, List<TextEdit> edits) {
        // All offsets resolve against the original text, not against partly edited text.
        LineMap lines = LineMap.of(text);
        List<Resolved> resolved = new java.util.ArrayList<>(edits.size());
        for (int i = 0; i < edits.size(); i++) {
            TextEdit edit = edits.get(i);
            resolved.add(new Resolved(
                    Positions.toOffset(lines, text, edit.range().start()),
                    Positions.toOffset(lines, text, edit.range().end()),
                    i, edit.newText()));
        }
        // Sorting by start then by list index keeps same-point insertions in the given order: "a"
        // then "b" at offset 5 inserts "ab".
        resolved.sort(Comparator.comparingInt(Resolved::start).thenComparingInt(Resolved::index));
        StringBuilder result = new StringBuilder(text.length());
        int cursor = 0;
        for (Resolved edit : resolved) {
            // Edits [2,6) and [4,8) throw at 4, while [2,4) and [4,6) are accepted. A replacement
            // of [4,6) listed before an insertion at 4 also throws, but not when listed after it.
            if (edit.start() < cursor) {
                throw new IllegalArgumentException("Overlapping edits at offset " + edit.start());
            }
            result.append(text, cursor, edit.start()).append(edit.newText());
            cursor = edit.end();
        }
        result.append(text, cursor, text.length());
        return result.toString();
    }

    private record Resolved(int start, int end, int index, String newText) {
    }
}
