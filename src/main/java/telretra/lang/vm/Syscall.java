package telretra.lang.vm;

/**
 * A host service callable from guest code. It reaches the calling task's arguments, result and
 * memory through {@link SyscallContext}.
 */
@FunctionalInterface
public interface Syscall {
    /**
     * Runs with the calling task's context. Results go back through SyscallContext.result, not a
     * return value.
     */
    void invoke(SyscallContext context);
}
