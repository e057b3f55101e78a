package telretra.lang.bytecode;

/**
 * The codec for <em>function addresses</em>: the address of a function is
 * {@link #CODE_BASE} + index × {@link #STRIDE}, and {@link #indexOf} maps an address back to the
 * index.
 */
public final class FunctionAddress {

	/** The code-region base, i32-safe, aligned with the stride. */
	public static final long CODE_BASE = 0x7F00_0000L;

	/** The distance between the addresses of consecutive functions. */
	public static final int STRIDE = 16;

	private FunctionAddress() {
	}

	/** The address of a function — a pure function of its index. */
	public static long of(final int functionIndex) {
		// The valid range is 0 to MAX_FUNCTIONS inclusive.
		if (functionIndex < 0 || functionIndex > BytecodeProgram.MAX_FUNCTIONS) {
			throw new IllegalArgumentException("Invalid function index " + functionIndex);
		}
		// Index 3 gives 0x7F00_0030; the highest, 0xFFFF, gives 0x7F0F_FFF0, which still fits in
		// an int.
		return CODE_BASE + (long) STRIDE * functionIndex;
	}

	/** The function an address denotes, or {@code -1} when it denotes none. */
	public static int indexOf(final long address, final int functionCount) {
		final var offset = address - CODE_BASE;
		// Addresses below the base or between strides, such as CODE_BASE + 8, denote no function.
		if (offset < 0 || offset % STRIDE != 0) {
			return -1;
		}
		final var index = offset / STRIDE;
		// Compared as a long before the cast, so a huge address cannot wrap into a valid index.
		return index < functionCount ? (int) index : -1;
	}
}
