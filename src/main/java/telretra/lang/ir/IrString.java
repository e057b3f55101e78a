package telretra.lang.ir;

import java.util.Arrays;

import org.jspecify.annotations.Nullable;

/**
 * One byte string of a module, with its linear-memory alignment.
 */
public final class IrString
{
	/// The string's id.
	private final int index;

	/// The raw bytes.
	private final byte[] bytes;

	/// Required linear-memory alignment (1, 2 or 4 bytes).
	private final int alignment;

	/**
	 * Creates a string.
	 *
	 * @param index     The id
	 * @param bytes     The bytes (defensively copied)
	 * @param alignment Linear-memory alignment; one, two or four
	 */
	public IrString(int index, byte[] bytes, int alignment)
	{
		// Any alignment other than 1, 2 or 4 is rejected, so every instance holds one of these.
		if (alignment != 1 && alignment != 2 && alignment != 4)
			throw new IllegalArgumentException("String alignment must be 1, 2 or 4: " + alignment);
		this.index = index;
		// Cloning here and in bytes() means no caller can change the stored bytes after
		// construction.
		this.bytes = bytes.clone();
		this.alignment = alignment;
	}

	/**
	 * @return The string's id
	 */
	public int index()
	{
		return index;
	}

	/**
	 * @return A copy of the bytes
	 */
	public byte[] bytes()
	{
		return bytes.clone();
	}

	/**
	 * @return The number of bytes
	 */
	public int size()
	{
		return bytes.length;
	}

	/**
	 * @return Required alignment in linear memory (1, 2 or 4 bytes)
	 */
	public int alignment()
	{
		return alignment;
	}

	@Override
	public boolean equals(@Nullable Object other)
	{
		// Bytes compare by content, not array identity.
		return other instanceof IrString that
				&& index == that.index && alignment == that.alignment
				&& Arrays.equals(bytes, that.bytes);
	}

	@Override
	public int hashCode()
	{
		// The hash mixes the same three fields equals compares, so equal strings hash alike.
		return 31 * (31 * index + alignment) + Arrays.hashCode(bytes);
	}

	@Override
	public String toString()
	{
		return "IrString[" + index + ", " + bytes.length + " bytes, align " + alignment + "]";
	}
}
