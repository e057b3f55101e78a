package telretra.lang.vm;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Run-length encoding of memory images: the total length, then a sequence of
 * (run length, byte value) pairs.
 */
final class RunLength {
    private RunLength() {}

    /**
     * Writes the length, then (int run, byte value) pairs that cover exactly that length. For {7,
     * 7, 7, 0} this writes 4, (3, 7), (1, 0). An empty array writes only 0.
     */
    static void write(byte[] data, DataOutput out) throws IOException {
        out.writeInt(data.length);
        int position = 0;
        while (position < data.length) {
            byte value = data[position];
            int run = 1;
            while (position + run < data.length && data[position + run] == value) {
                run++;
            }
            out.writeInt(run);
            out.writeByte(value);
            position += run;
        }
    }

    /**
     * Accepts any byte value.
     */
    static void readInto(byte[] target, DataInput in) throws IOException {
        readInto(target, in, Byte.MIN_VALUE, Byte.MAX_VALUE);
    }

    /**
     * @param min  the lowest byte value the cells may hold in this context
     * @param max  the highest
     */
    static void readInto(byte[] target, DataInput in, byte min, byte max) throws IOException {
        int length = in.readInt();
        // The image is filled in place, so its length must equal the target's.
        if (length != target.length) {
            throw new IOException("Snapshot memory length " + length
                    + " does not match the VM's " + target.length);
        }
        int position = 0;
        while (position < length) {
            int run = in.readInt();
            byte value = in.readByte();
            // Zero, negative or overlong runs are rejected, so the loop always advances and the
            // fill stays inside the array. Values outside min..max are rejected as well.
            if (run <= 0 || run > length - position || value < min || value > max) {
                throw new IOException("Corrupt run of " + run + " bytes at " + position);
            }
            Arrays.fill(target, position, position + run, value);
            position += run;
        }
    }
}
