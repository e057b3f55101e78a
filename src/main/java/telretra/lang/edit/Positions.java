package telretra.lang.edit;

import telretra.lang.source.LineMap;
import telretra.lang.source.SourceFile;
import telretra.lang.source.Span;

/**
 * Conversion between positions and internal source offsets.
 *
 * <p>
 * Static and stateless: every conversion works from the line map of the text it concerns.
 */
public final class Positions {

    private Positions() {
    }

    /**
     * The offset a position names in the given source.
     *
     * <p>
     * A character past the end of its line clamps to the line's end, and a line past the end of
     * the file clamps to the end of the text.
     */
    public static int toOffset(LineMap lines, String text, Position position) {
        // Position lines are zero-based and LineMap lines one-based, hence the +1 below and the -1
        // in toPosition.
        if (position.line() >= lines.lineCount()) {
            return text.length();
        }
        int line = position.line() + 1;
        int start = lines.lineStart(line);
        int end = lines.lineEnd(line);
        // The sum is computed in long so a character near Integer.MAX_VALUE cannot wrap. With
        // start 10, character 50 and line end 20, the offset is 20.
        return (int) Math.min((long) start + position.character(), end);
    }

    public static int toOffset(SourceFile file, Position position) {
        return toOffset(file.lineMap(), file.text(), position);
    }

    /**
     * The position of an offset, clamped to the text.
     */
    public static Position toPosition(LineMap lines, int offset) {
        // Offsets below 0 become 0, and offsets past the end of the last line become that end.
        int clamped = Math.max(0, Math.min(offset, lines.lineEnd(lines.lineCount())));
        int line = lines.lineOf(clamped);
        // An offset past the line's end, such as one inside a line terminator, reports the
        // end-of-line column.
        int column = Math.min(clamped, lines.lineEnd(line)) - lines.lineStart(line);
        return new Position(line - 1, column);
    }

    public static Position toPosition(SourceFile file, int offset) {
        return toPosition(file.lineMap(), offset);
    }

    /** The range a span occupies in its source. */
    public static Range toRange(LineMap lines, Span span) {
        return new Range(toPosition(lines, span.start()), toPosition(lines, span.end()));
    }

    public static Range toRange(SourceFile file, Span span) {
        // A span with no source, or from another file, maps to the empty range at 0:0 instead of
        // to wrong coordinates in this file.
        if (span.isNone() || span.sourceId() != file.id()) {
            return Range.at(Position.START);
        }
        return toRange(file.lineMap(), span);
    }

    /** The span a range names in its source. */
    public static Span toSpan(SourceFile file, Range range) {
        int start = toOffset(file, range.start());
        // The end is raised to the start so a reversed or clamped range still gives a valid span.
        int end = Math.max(start, toOffset(file, range.end()));
        return new Span(file.id(), start, end);
    }

    /** The range between two offsets; an end before the start is taken as the start. */
    public static Range toRange(LineMap lines, int start, int end) {
        return new Range(toPosition(lines, start), toPosition(lines, Math.max(start, end)));
    }
}
