package telretra.lang.bytecode;

/**
 * A syscall the program links against: identified by name, with arity, an
 * invocation cost, and the declared signature.
 *
 * @param signature canonical spelling of the syscall's signature
 */
public record SyscallImport(String name, String signature, int argumentCount, int cost) {

    /**
     * Zero arguments are allowed; the cost is never below 1.
     */
    public SyscallImport {
        if (argumentCount < 0) {
            throw new IllegalArgumentException("Syscall " + name + " has negative argument count " + argumentCount);
        }
        if (cost < 1) {
            throw new IllegalArgumentException("Syscall " + name + " must cost at least 1, got " + cost);
        }
    }
}
