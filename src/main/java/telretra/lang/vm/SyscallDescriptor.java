package telretra.lang.vm;

/**
 * Declaration of one syscall: its name, argument count, per-call cycle cost, a human-readable
 * signature, and whether it may block.
 */
public record SyscallDescriptor(String name, int argumentCount, int cost, String signature,
                                boolean blocking) {

    /**
     * @param name            the syscall name
     * @param argumentCount   the number of arguments, not negative
     * @param cost            the declared per-call cycle cost, at least 1
     * @param signature       the human-readable contract
     */
    public SyscallDescriptor {
        // Every constructor passes through here, the four-argument one included. Name and
        // signature are not checked. A cost of 0 is rejected, so each call is charged at least 1.
        if (argumentCount < 0) {
            throw new IllegalArgumentException(
                    "Syscall " + name + " has negative argument count " + argumentCount);
        }
        if (cost < 1) {
            throw new IllegalArgumentException(
                    "Syscall " + name + " must cost at least 1, got " + cost);
        }
    }

    /**
     * A descriptor for a non-blocking syscall.
     */
    public SyscallDescriptor(String name, int argumentCount, int cost, String signature) {
        // blocking defaults to false.
        this(name, argumentCount, cost, signature, false);
    }
}
