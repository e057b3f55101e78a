package telretra.editor.text;

import java.util.ArrayList;
import java.util.List;

import telretra.common.Numbers;

/**
 * A piece-table text buffer over an immutable original string and an append-only add buffer.
 *
 * <p>The original is adopted as-is; inserted text is appended to the add buffer, which never
 * shrinks. The document is a list of {@code (added, start, length)} pieces kept in document order,
 * and every edit is a splice over that list rather than over the characters themselves.
 *
 * <p>The flattened {@link #text()} and its line starts are rebuilt in {@code O(n)} after every
 * edit, so all reads work on a plain string.
 */
public final class PieceTable {

	/**
	 * A run of text drawn from one of the two buffers.
	 *
	 * @param added  whether the run lives in the add buffer, else the original
	 * @param start  where in that buffer the run begins
	 * @param length how many characters the run holds — this piece's length in the document
	 */
	private record Piece(boolean added, int start, int length) {
	}

	/**
	 * The immutable text the table was built from, never edited.
	 */
	private final String original;

	/**
	 * All inserted text, ever. Grows by appending and is never compacted: a piece can still
	 * reference text long deleted from the document.
	 */
	private final StringBuilder added = new StringBuilder();

	/**
	 * The document as an ordered list of runs. The order <em>is</em> the document: position is
	 * recovered by summing lengths along this list.
	 */
	private final List<Piece> pieces = new ArrayList<>();

	/**
	 * The document's length, maintained incrementally so {@link #length()} never has to walk the
	 * pieces.
	 */
	private int length;

	/**
	 * The document flattened to a string, rebuilt only when an edit occurs. Every line operation is
	 * written in terms of this string.
	 */
	private String cachedText;

	/**
	 * {@link #computeLineStarts computed line starts} matching {@link #cachedText}.
	 */
	private int[] lineStarts;

	public PieceTable(String text) {
		// Pieces with added false index into this string.
		original = text;
		// An empty document has no pieces. No piece ever has length zero.
		if (!text.isEmpty()) pieces.add(new Piece(false, 0, text.length()));
		length = text.length();
		cachedText = text;
		lineStarts = computeLineStarts(text);
	}

	/** The document's length in characters. */
	public int length() {
		return length;
	}

	/** The whole document as a string. */
	public String text() {
		return cachedText;
	}

	/** The number of lines in the document; an empty buffer still has one. */
	public int lineCount() {
		return lineStarts.length;
	}

	/** The line at {@code line}, without its newline. */
	public String line(int line) {
		final var start = lineStarts[line];
		// The newline just before the next line's start is excluded; the last line runs to the
		// end. For "ab\ncd", starts are [0, 3], giving "ab" and "cd".
		final var end = line + 1 < lineStarts.length ? lineStarts[line + 1] - 1 : length;
		return cachedText.substring(start, end);
	}

	/** The offset at which {@code line} begins. */
	public int lineStart(int line) {
		return lineStarts[line];
	}

	/** The offset just after {@code line}'s content, before its newline. */
	public int lineEnd(int line) {
		return line + 1 < lineStarts.length ? lineStarts[line + 1] - 1 : length;
	}

	/** The position under {@code offset}, clamped into the document. */
	public TextPosition positionAt(int offset) {
		// This finds the last line start at or below the offset. For "ab\ncd", offset 2 (the
		// newline) is 0:2 and offset 3 is 1:0.
		offset = Numbers.clamp(offset, 0, length);
		var low = 0;
		var high = lineStarts.length - 1;
		while (low < high) {
			// Rounding mid up makes low = mid always advance. Rounding down would loop forever
			// when high = low + 1.
			final var mid = (low + high + 1) >>> 1;
			if (lineStarts[mid] <= offset) low = mid; else high = mid - 1;
		}
		return new TextPosition(low, offset - lineStarts[low]);
	}

	/** The offset under {@code position}, clamped onto its line. */
	public int offsetOf(TextPosition position) {
		final var line = Math.min(position.line(), lineStarts.length - 1);
		// A line past the end clamps to the last line. A column past the line's end clamps to just
		// before its newline.
		return Math.min(lineStarts[line] + position.column(), lineEnd(line));
	}

	/** Insert {@code text} at {@code offset}. */
	public void insert(int offset, String text) {
		replace(offset, 0, text);
	}

	/** Delete {@code count} characters starting at {@code offset}. */
	public void delete(int offset, int count) {
		replace(offset, count, "");
	}

	/**
	 * Replace {@code count} characters at {@code offset} with {@code text} — the one operation all
	 * the others reduce to.
	 */
	public void replace(int offset, int count, String text) {
		// An empty replacement returns before the range check, so it never throws or rebuilds.
		if (count == 0 && text.isEmpty()) return;
		checkRange(offset, count);

		// Cut the pieces at both ends of the replaced range, then splice the difference — all
		// on piece references, never the characters themselves. `splitAt` only divides a piece
		// when the cut falls mid-run; inserted text always gets a piece of its own.
		final var first = splitAt(offset);
		// This must come after the first split. That split can add a piece and shift every later
		// index by one.
		final var last = splitAt(offset + count);
		// When count is zero, first equals last and nothing is removed.
		pieces.subList(first, last).clear();
		if (!text.isEmpty()) {
			// The start is read before appending, so it is exactly where the new text lands in the
			// add buffer.
			pieces.add(first, new Piece(true, added.length(), text.length()));
			added.append(text);
		}
		length += text.length() - count;
		rebuild();
	}

	private void checkRange(int offset, int count) {
		// The range may end exactly at length.
		if (offset < 0 || count < 0 || offset + count > length)
			throw new IndexOutOfBoundsException(
					"Range " + offset + "+" + count + " outside buffer of length " + length);
	}

	/**
	 * Split at {@code offset} so a piece boundary falls on it, returning the index of the first
	 * piece at or after that point. A boundary already there splits nothing.
	 */
	private int splitAt(int offset) {
		var position = 0;
		for (var i = 0; i < pieces.size(); i++) {
			final var piece = pieces.get(i);
			// A cut already on a boundary returns that piece unsplit. An offset equal to length
			// falls through to pieces.size().
			if (position == offset) return i;
			if (offset < position + piece.length()) {
				final var head = offset - position;
				// Here head is between 1 and length - 1, so neither half is empty.
				pieces.set(i, new Piece(piece.added(), piece.start(), head));
				pieces.add(i + 1, new Piece(piece.added(), piece.start() + head,
						piece.length() - head));
				return i + 1;
			}
			position += piece.length();
		}
		return pieces.size();
	}

	/**
	 * Reflatten the pieces into the cached string and recompute line starts.
	 */
	private void rebuild() {
		final var out = new StringBuilder(length);
		for (final Piece piece : pieces) {
			final CharSequence source = piece.added() ? added : original;
			// The end index is exclusive, so each piece contributes exactly its length.
			out.append(source, piece.start(), piece.start() + piece.length());
		}
		cachedText = out.toString();
		lineStarts = computeLineStarts(cachedText);
	}

	private static int[] computeLineStarts(String text) {
		var count = 1;
		// The first pass counts lines so the array is sized exactly; starts[0] stays 0. "a\n"
		// gives [0, 2]: two lines, the last empty.
		for (var i = 0; i < text.length(); i++) if (text.charAt(i) == '\n') count++;
		final var starts = new int[count];
		var line = 1;
		for (var i = 0; i < text.length(); i++) if (text.charAt(i) == '\n') starts[line++] = i + 1;
		return starts;
	}
}
