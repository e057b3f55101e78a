package telretra.lang.edit;

/**
 * A range in a document: a half-open span between two positions.
 *
 * @param start where the range begins
 * @param end   where it ends; must not precede the start
 */
public record Range(Position start, Position end) {

    /**
     * Equal start and end are allowed and form an empty range.
     */
    public Range {
        if (end.isBefore(start)) {
            throw new IllegalArgumentException("Range end " + end + " is before its start " + start);
        }
    }

    /** An empty range at the given position. */
    public static Range at(Position position) {
        return new Range(position, position);
    }

    /** Whether this range is empty: a point, as a cursor is. */
    public boolean isEmpty() {
        return start.equals(end);
    }

    /** Whether a position lies inside this range, the end excluded. */
    public boolean contains(Position position) {
        // Because the end is excluded, an empty range contains no position.
        return !position.isBefore(start) && position.isBefore(end);
    }

    @Override
    public String toString() {
        return start + "-" + end;
    }
}
