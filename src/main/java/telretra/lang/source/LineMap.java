package telretra.lang.source;

import java.util.Arrays;

/**
 * The line structure of a text: where each line starts and ends. Lines and columns are 1-based,
 * offsets 0-based. A line ends at {@code \n}, {@code \r\n} or a lone {@code \r}, as the lexer
 * counts them; a text always has at least one line, and a final terminator starts an empty last
 * line.
 */
public final class LineMap {

    /** The map of the empty text: one empty line. */
    public static final LineMap EMPTY = new LineMap(new int[] {0}, new int[] {0});

    /** Offset where each line starts, indexed by line - 1. */
    private final int[] starts;
    /** Offset where each line's content ends (before its terminator), indexed by line - 1. */
    private final int[] ends;

    private LineMap(int[] starts, int[] ends) {
        this.starts = starts;
        this.ends = ends;
    }

    /** Returns the line map of {@code text}. */
    public static LineMap of(String text) {
        if (text.isEmpty()) {
            return EMPTY;
        }
        int[] starts = new int[16];
        int[] ends = new int[16];
        int count = 0;
        int start = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c != '\n' && c != '\r') {
                continue;
            }
            if (count + 1 >= starts.length) {
                starts = Arrays.copyOf(starts, starts.length * 2);
                ends = Arrays.copyOf(ends, ends.length * 2);
            }
            starts[count] = start;
            ends[count] = i;
            count++;
            if (c == '\r' && i + 1 < length && text.charAt(i + 1) == '\n') {
                i++;
            }
            start = i + 1;
        }
        starts[count] = start;
        ends[count] = length;
        count++;
        return new LineMap(Arrays.copyOf(starts, count), Arrays.copyOf(ends, count));
    }

    /** Returns the number of lines, at least one. */
    public int lineCount() {
        return starts.length;
    }

    /**
     * Returns the 1-based line holding {@code offset}. An offset on a line terminator belongs to
     * the line it ends; one past the text belongs to the last line.
     */
    public int lineOf(int offset) {
        int index = Arrays.binarySearch(starts, offset);
        if (index < 0) {
            index = -index - 2;
        }
        return Math.max(0, index) + 1;
    }

    /** Returns the 1-based column of {@code offset} on its line. */
    public int columnOf(int offset) {
        return Math.max(0, offset - lineStart(lineOf(offset))) + 1;
    }

    /** Returns the 1-based line and column of {@code offset}. */
    public LineColumn positionOf(int offset) {
        int line = lineOf(offset);
        return new LineColumn(line, Math.max(0, offset - lineStart(line)) + 1);
    }

    /** Returns the offset where the 1-based {@code line} starts. */
    public int lineStart(int line) {
        return starts[line - 1];
    }

    /** Returns the offset where the content of the 1-based {@code line} ends, before its terminator. */
    public int lineEnd(int line) {
        return ends[line - 1];
    }
}
