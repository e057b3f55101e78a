package telretra.lang.source;

/**
 * One source file: its identity, path, and text. The line map is computed lazily on first query
 * so files that only produce spans never pay for it.
 */
public final class SourceFile {

    /** Identifies a file for which there is no source ({@link Span#NONE}). */
    public static final int NO_ID = -1;

    private final int id;
    private final String path;
    private final String text;
    private volatile LineMap lineMap;

    public SourceFile(int id, String path, String text) {
        // Negative ids are reserved for NO_ID, so no real file can ever share an id with
        // Span.NONE.
        if (id < 0)
            throw new IllegalArgumentException("Source ids are non-negative, got " + id);
        this.id = id;
        this.path = path;
        this.text = text;
        // EMPTY marks a line map that has not been computed yet.
        lineMap = LineMap.EMPTY;
    }

    /** Returns the stable id of this file, usable as {@link Span#sourceId()}. */
    public int id() {
        return id;
    }

    /** Returns the path given when this file was added. */
    public String path() {
        return path;
    }

    /** Returns the full source text. */
    public String text() {
        return text;
    }

    /** Returns the length of the source text in characters. */
    public int length() {
        return text.length();
    }

    /**
     * Returns the text covered by {@code span}, which must belong to this file.
     *
     * @throws IndexOutOfBoundsException if the span does not lie within this file's text
     * @throws IllegalArgumentException  if the span belongs to another file
     */
    public String textOf(Span span) {
        // Offsets are only meaningful in their own file, so a span from another file is rejected
        // before indexing.
        if (span.sourceId() != id) {
            throw new IllegalArgumentException("Span " + span + " does not belong to file " + id);
        }
        // An end past the text is clamped to the text length, but a start past it still throws
        // from substring.
        return text.substring(span.start(), Math.min(span.end(), text.length()));
    }

    /** Returns a span covering the whole file. */
    public Span wholeSpan() {
        return new Span(id, 0, text.length());
    }

    /** Returns the line map for this file, computing it on first use. */
    public LineMap lineMap() {
        // Reads the volatile field once so the check and the return use the same reference.
        LineMap map = lineMap;
        // Empty text keeps the EMPTY map; anything else is computed once and cached.
        if (map == LineMap.EMPTY && !text.isEmpty()) {
            map = LineMap.of(text);
            lineMap = map; // concurrent callers may compute it twice
        }
        return map;
    }

    @Override
    public String toString() {
        // Prints the path and id, e.g. "main.c#0".
        return path + "#" + id;
    }
}
