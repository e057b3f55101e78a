/*
 * Describes one local stack slot: its byte offset, size and alignment, its type spelling, and the
 * spans of its declaration and scope.
 */
package telretra.lang.ir;

import telretra.lang.source.Span;

public record IrLocal(int index, String name, String typeSpelling, long offset, long size, int alignment, Span declaration, Span scope) {
	
	public IrLocal(int index, String name, String typeSpelling, long offset, long size, int alignment, Span declaration) {
		// Locals built without a scope get Span.NONE.
		this(index, name, typeSpelling, offset, size, alignment, declaration, Span.NONE);
	}

	public IrLocal {
		if (offset < 0 || size <= 0)
			throw new IllegalArgumentException("Invalid local " + name + " at " + offset + " +" + size);
		// The alignment must be a power of two that divides the offset; offset 12 with alignment 8
		// fails because 12 % 8 is 4.
		if (alignment < 1 || Integer.bitCount(alignment) != 1 || offset % alignment != 0)
			throw new IllegalArgumentException("Local " + name + " at " + offset + " is not aligned to " + alignment);
	}

	/**
	 * End is exclusive: offset 8 and size 4 give 12.
	 */
	public long end() {
		return offset + size;
	}
}
