package telretra.lang.vm;

/**
 * Receives an event for every executed instruction.
 */
@FunctionalInterface
public interface ExecutionTrace {

    /**
     * Called once per executed instruction.
     */
    void executed(int pc, int register, long value);
}
