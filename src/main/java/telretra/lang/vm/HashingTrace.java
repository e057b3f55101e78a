package telretra.lang.vm;

/**
 * Reduces an execution to a 64-bit FNV-1a of every event, and nothing else.
 *
 * <p>
 * Keeping the whole trace would grow with the number of instructions the program runs; a hash
 * costs the same to store and compares by a single {@code long}.
 * </p>
 */
public final class HashingTrace implements ExecutionTrace {

    /**
     * The standard FNV-1a 64-bit offset basis; mix multiplies by the FNV 64-bit prime.
     */
    private long hash = 0xCBF2_9CE4_8422_2325L;
    private long length;

    @Override
    public void executed(int pc, int register, long value) {
        mix(pc);
        mix(register);
        mix(value);
        length += 1;
    }

    public long hash() {
        return hash;
    }

    public long length() {
        return length;
    }

    private void mix(long word) {
        // Eight bytes per word, low byte first. pc and register are sign-extended to 64 bits, so
        // each event mixes 24 bytes.
        for (int shift = 0; shift < Long.SIZE; shift += Byte.SIZE) {
            hash ^= (word >>> shift) & 0xFF;
            hash *= 0x0000_0100_0000_01B3L;
        }
    }
}
