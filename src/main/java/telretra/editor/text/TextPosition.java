package telretra.editor.text;

/**
 * A location in a text document, addressed by line and column.
 *
 * <p>Both are zero-based. Lines split on {@code '\n'}, so the count is exactly the {@code '\n'}s
 * plus one: a document that ends with a newline has an empty last line after it. Columns count
 * UTF-16 {@code char}s, so a character outside the Basic Multilingual Plane takes two columns.
 */
public record TextPosition(int line, int column) implements Comparable<TextPosition> {

	/** The first character of the document. */
	public static final TextPosition START = new TextPosition(0, 0);

	public TextPosition {
		// Because negatives are rejected here, offsetOf only has to clamp upward.
		if (line < 0 || column < 0)
			throw new IllegalArgumentException(
					"Text positions are non-negative, got line " + line + ", column " + column);
	}

	@Override
	public int compareTo(TextPosition other) {
		final var line = Integer.compare(this.line, other.line);
		// Positions sort in document order: by line, then by column within it.
		return line != 0 ? line : Integer.compare(column, other.column);
	}

	/**
	 * Human-facing coordinates: lines and columns counted from one.
	 */
	@Override
	public String toString() {
		return (line + 1) + ":" + (column + 1);
	}
}
