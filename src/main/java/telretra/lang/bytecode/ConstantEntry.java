package telretra.lang.bytecode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.jspecify.annotations.Nullable;

/**
 * One item of a bytecode constant table: its bytes, their alignment and how they are interpreted.
 * The bytes are copied in and out, so an entry cannot be mutated.
 */
public final class ConstantEntry {

	private final byte[] bytes;
	private final int alignment;
	private final ConstantKind kind;

	/**
	 * @param alignment 1, 2, 4, 8 or 16
	 * @param kind How the bytes are interpreted.
	 */
	public ConstantEntry(final byte[] bytes, final int alignment, final ConstantKind kind) {
		// One set bit means a power of two; within 1..16 that leaves exactly 1, 2, 4, 8 and 16.
		// For example, 12 has two bits and is rejected.
		if (alignment < 1 || alignment > 16 || Integer.bitCount(alignment) != 1) {
			throw new IllegalArgumentException("Constant alignment must be 1, 2, 4, 8 or 16: "
					+ alignment);
		}
		// Cloned so that later writes to the caller's array do not change this entry.
		this.bytes = bytes.clone();
		this.alignment = alignment;
		this.kind = kind;
	}

	/** A NUL-terminated UTF-8 string, aligned 1 (the form of {@link ConstantKind#STRING}). */
	public static ConstantEntry ofString(final String text) {
		final var encoded = text.getBytes(StandardCharsets.UTF_8);
		// One extra zero byte terminates the string.
		final var terminated = Arrays.copyOf(encoded, encoded.length + 1);
		return new ConstantEntry(terminated, 1, ConstantKind.STRING);
	}

	/** A fresh copy of the bytes. */
	public byte[] bytes() {
		return bytes.clone();
	}

	/** The byte length, without copying the constant out. */
	public int size() {
		return bytes.length;
	}

	/** Copies the constant into a byte array at the given offset. */
	public void copyTo(final byte[] target, final int offset) {
		// The target must have room for size() bytes from the offset, or arraycopy throws.
		System.arraycopy(bytes, 0, target, offset, bytes.length);
	}

	public int alignment() {
		return alignment;
	}

	public ConstantKind kind() {
		return kind;
	}

	@Override
	public boolean equals(final @Nullable Object other) {
		// Entries are equal by alignment, kind and byte content, not by array identity.
		return other instanceof ConstantEntry entry && alignment == entry.alignment
				&& kind == entry.kind && Arrays.equals(bytes, entry.bytes);
	}

	@Override
	public int hashCode() {
		var result = Arrays.hashCode(bytes);
		result = 31 * result + alignment;
		return 31 * result + kind.hashCode();
	}

	@Override
	public String toString() {
		return "ConstantEntry[" + kind + ", " + bytes.length + " bytes, align " + alignment + "]";
	}
}
