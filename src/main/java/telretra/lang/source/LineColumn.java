package telretra.lang.source;

/**
 * A 1-based line and column position, as used when reporting diagnostics to users.
 */
public record LineColumn(int line, int column) {

    /**
     * Rejects 0 and negatives, so every instance is a valid 1-based position for diagnostics.
     */
    public LineColumn {
        if (line < 1 || column < 1) {
            throw new IllegalArgumentException(
                    "Lines and columns are 1-based, got " + line + ":" + column);
        }
    }

    @Override
    public String toString() {
        return line + ":" + column;
    }
}
