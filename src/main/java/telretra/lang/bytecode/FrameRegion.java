package telretra.lang.bytecode;

import telretra.lang.source.Span;

/**
 * One region of a function's frame, such as a local variable's storage.
 *
 * @param offset The byte offset within the function's frame.
 * @param size The byte size of the region.
 * @param name The variable or parameter name.
 * @param typeSpelling The C type of the value, as spelled in the source.
 * @param declaration The position of the declaration.
 * @param scope The source range where the region is live, or {@link Span#NONE} when none is
 *            recorded.
 */
public record FrameRegion(int offset, int size, String name, String typeSpelling, Span declaration,
		Span scope) {

	/** A region with no recorded scope. */
	public FrameRegion(final int offset, final int size, final String name,
			final String typeSpelling, final Span declaration) {
		// Delegates to the canonical constructor, so the same bounds check applies.
		this(offset, size, name, typeSpelling, declaration, Span.NONE);
	}

	/** The region must be non-empty and lie within {@link BytecodeProgram#MAX_FRAME_BYTES}. */
	public FrameRegion {
		// Widened to long so that offset + size cannot overflow. Offset 1048570 with size 8 ends
		// at 1048578 and is rejected; size 0 is rejected too.
		if (offset < 0 || size <= 0 || (long) offset + size > BytecodeProgram.MAX_FRAME_BYTES) {
			throw new IllegalArgumentException("Invalid frame region [" + offset + ", +" + size
					+ ") for " + name);
		}
	}

	/** The exclusive end offset. */
	public int end() {
		// Cannot overflow, since the constructor bounds it by MAX_FRAME_BYTES.
		return offset + size;
	}
}
