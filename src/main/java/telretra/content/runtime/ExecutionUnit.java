package telretra.content.runtime;

import telretra.content.world.WorldCommand;

/**
 * A VM runs one slice at a time. It carries all of its state between slices, which is what makes
 * a slice able to stop without losing anything.
 *
 * <p>
 * To block, a VM ends its slice with {@link ExecutionStatus.Blocked} and continues only after
 * {@link #complete}.
 */
public interface ExecutionUnit {

    /**
     * Runs until {@code cycleBudget} is spent or the program waits or ends.
     */
    ExecutionStatus run(long cycleBudget, ExecutionContext context);

    /**
     * Runs one step in debug mode. The default gives a one-cycle slice.
     */
    default ExecutionStatus step(long cycleBudget, ExecutionContext context) {
        // The budget passed in is ignored here. A step is always a one-cycle slice, whatever the
        // scheduler offered.
        return run(1L, context);
    }

    /**
     * Tells a blocked VM the result of its action.
     */
    void complete(ActionResult result);

    /** Records ticks spent overheated. The default ignores it. */
    default void overheated(int ticks) {
    }

    /** {@code true} while the program is waiting for input. */
    default boolean awaitingInput() {
        return false;
    }

    /** {@code true} while a debug breakpoint has paused execution. */
    default boolean debugStopped() {
        return false;
    }

    /**
     * Peak memory use of this program, in bytes. A runtime that does not track memory can keep the
     * default of zero.
     */
    default long peakMemoryBytes() {
        return 0L;
    }

    /** Cycles charged so far; the default of zero fits a runtime that does not count cycles. */
    default long cycles() {
        return 0L;
    }

    /** Console text output to forward; the default has none. */
    default String forwardedConsole() {
        // Empty means there is nothing to forward, not a failure.
        return "";
    }

    /** The result of a world action that previously returned {@link ExecutionStatus.Blocked}. */
    record ActionResult(WorldCommand action, boolean succeeded, long completedAtTick) {
    }
}
