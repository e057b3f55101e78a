package telretra.compat;

import java.nio.ByteOrder;

/**
 * A view over a {@code byte[]} that reads and writes shorts, ints and longs in a fixed byte order.
 */
public final class ByteView {
    private final boolean little;

    /**
     * Any order other than little-endian is read and written as big-endian.
     */
    ByteView(ByteOrder order) {
        this.little = order == ByteOrder.LITTLE_ENDIAN;
    }

    // Throws unless count bytes starting at index lie inside the array.
    private static void check(byte[] bytes, int index, int count) {
        // Written as index > length - count, so index + count cannot overflow. With length 3 and
        // count 4 the bound is -1, so every index fails.
        if (index < 0 || index > bytes.length - count) {
            throw new ArrayIndexOutOfBoundsException("Index " + index + " out of bounds for length " + bytes.length);
        }
    }

    /** Reads a signed short in this view's byte order. */
    public short getS(byte[] bytes, int index) {
        check(bytes, index, 2);
        // The most significant byte is left unmasked, so its sign carries into the result.
        // Little-endian {0x34, 0x12} reads as 0x1234.
        return little
                ? (short) ((bytes[index] & 0xFF) | (bytes[index + 1] << 8))
                : (short) ((bytes[index] << 8) | (bytes[index + 1] & 0xFF));
    }

    /** Reads a signed int in this view's byte order. */
    public int getI(byte[] bytes, int index) {
        check(bytes, index, 4);
        // Only the most significant byte keeps its sign; the others are masked to 0..255.
        return little
                ? (bytes[index] & 0xFF) | ((bytes[index + 1] & 0xFF) << 8)
                        | ((bytes[index + 2] & 0xFF) << 16) | (bytes[index + 3] << 24)
                : (bytes[index + 3] & 0xFF) | ((bytes[index + 2] & 0xFF) << 8)
                        | ((bytes[index + 1] & 0xFF) << 16) | (bytes[index] << 24);
    }

    /** Reads a signed long in this view's byte order. */
    public long getJ(byte[] bytes, int index) {
        check(bytes, index, 8);
        long low, high;
        if (little) {
            // Masking stops the low word's sign from filling the upper 32 bits. Low 0xFFFFFFFF
            // would otherwise turn the result into -1.
            low = getI(bytes, index) & 0xFFFFFFFFL; // first 4 bytes: least-significant word
            high = (long) getI(bytes, index + 4); // next 4 bytes: most-significant word
        } else {
            high = (long) getI(bytes, index); // first 4 bytes: most-significant word
            low = getI(bytes, index + 4) & 0xFFFFFFFFL; // next 4 bytes: least-significant word
        }
        return (high << 32) | low;
    }

    /** Writes a short in this view's byte order. */
    public void setS(byte[] bytes, int index, short value) {
        check(bytes, index, 2);
        if (little) {
            // Each cast keeps only the low 8 bits, so sign-extending shifts do not change the
            // bytes written.
            bytes[index] = (byte) value;
            bytes[index + 1] = (byte) (value >> 8);
        } else {
            bytes[index] = (byte) (value >> 8);
            bytes[index + 1] = (byte) value;
        }
    }

    /** Writes an int in this view's byte order. */
    public void setI(byte[] bytes, int index, int value) {
        check(bytes, index, 4);
        if (little) {
            bytes[index] = (byte) value;
            bytes[index + 1] = (byte) (value >> 8);
            bytes[index + 2] = (byte) (value >> 16);
            bytes[index + 3] = (byte) (value >> 24);
        } else {
            bytes[index] = (byte) (value >> 24);
            bytes[index + 1] = (byte) (value >> 16);
            bytes[index + 2] = (byte) (value >> 8);
            bytes[index + 3] = (byte) value;
        }
    }

    /** Writes a long in this view's byte order. */
    public void setJ(byte[] bytes, int index, long value) {
        check(bytes, index, 8);
        if (little) {
            setI(bytes, index, (int) value); // least-significant word first
            setI(bytes, index + 4, (int) (value >> 32)); // most-significant word last
        } else {
            setI(bytes, index, (int) (value >> 32)); // most-significant word first
            setI(bytes, index + 4, (int) value); // least-significant word last
        }
    }
}
