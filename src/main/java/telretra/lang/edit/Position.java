package telretra.lang.edit;

/**
 * A zero-based position in a document.
 *
 * @param line      the zero-based line
 * @param character the zero-based offset within the line
 */
public record Position(int line, int character) implements Comparable<Position> {

    public static final Position START = new Position(0, 0);

    /**
     * Negative values are rejected; there is no upper bound.
     */
    public Position {
        if (line < 0 || character < 0) {
            throw new IllegalArgumentException("Positions are non-negative, got " + line + ":" + character);
        }
    }

    @Override
    public int compareTo(Position other) {
        // Line decides first, so 1:0 sorts after 0:99.
        return line != other.line ? Integer.compare(line, other.line)
                : Integer.compare(character, other.character);
    }

    /** Whether this position is before the given one. */
    public boolean isBefore(Position other) {
        return compareTo(other) < 0;
    }

    @Override
    public String toString() {
        return line + ":" + character;
    }
}
