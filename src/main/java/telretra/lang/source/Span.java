package telretra.lang.source;

/**
 * A half-open range of text in one source file, identified by file id and character offsets.
 *
 * <p>Spans carry no line/column or text — both are derived on demand through the
 * {@link SourceManager}. The span of an entity that does not correspond to source is {@link #NONE}.
 *
 * @param sourceId the id of the owning {@link SourceFile}, or {@link SourceFile#NO_ID} for {@link #NONE}
 * @param start    the 0-based offset of the first covered character
 * @param end      the offset one past the last covered character ({@code end >= start})
 */
public record Span(int sourceId, int start, int end) {

    /**
     * The span of entities that have no source representation.
     */
    public static final Span NONE = new Span(SourceFile.NO_ID, 0, 0);

    /**
     * Only offsets are checked; the source id is not, which is what lets NONE use NO_ID.
     */
    public Span {
        if (start < 0 || end < start) {
            throw new IllegalArgumentException("Invalid span offsets: [" + start + ", " + end + ")");
        }
    }

    /** Returns a span covering exactly one character at {@code offset} in the given file. */
    public static Span at(int sourceId, int offset) {
        // Offset Integer.MAX_VALUE overflows the end to a negative value, which the constructor
        // then rejects.
        return new Span(sourceId, offset, offset + 1);
    }

    /** Returns whether this span refers to no source location. */
    public boolean isNone() {
        // Identified by the id alone, so any span with NO_ID counts as none whatever its offsets.
        return sourceId == SourceFile.NO_ID;
    }

    /** Returns the number of covered characters. */
    public int length() {
        return end - start;
    }

    /** Returns whether the given offset lies within {@code [start, end)}. */
    public boolean contains(int offset) {
        // The end is exclusive, so an empty span contains no offset, even its own start.
        return offset >= start && offset < end;
    }

    /**
     * Returns the smallest span covering both this span and {@code other}. Spans in the same file
     * merge into the range between them; the {@link #NONE} span is the identity element; merging
     * spans from two different files is an error.
     */
    public Span union(Span other) {
        // NONE is the identity, so folding union over a list can start from NONE.
        if (isNone()) return other;
        if (other.isNone()) return this;
        if (sourceId != other.sourceId) {
            throw new IllegalArgumentException(
                    "Cannot merge spans of different files: " + this + " and " + other);
        }
        // Covers any gap between the two, e.g. [2,5) and [8,10) give [2,10).
        return new Span(sourceId, Math.min(start, other.start), Math.max(end, other.end));
    }

    @Override
    public String toString() {
        return isNone() ? "<none>" : sourceId + ":[" + start + "," + end + ")";
    }
}
