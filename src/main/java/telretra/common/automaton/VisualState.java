package telretra.common.automaton;

import org.jspecify.annotations.Nullable;

import telretra.content.runtime.AutomatonState;
import telretra.content.world.WorldCommand;

/**
 * What a placed automaton shows, as one small id: the view of an {@link AutomatonState} plus the pending
 * command it is working on.
 */
public enum VisualState {
    /**
     * The ordinal is the id, so reordering constants changes what stored or sent ids mean. Add new
     * ones at the end.
     */
    IDLE,
    COMPILING,
    COMPILE_ERROR,
    /** Runnable, or blocked with no world command pending. */
    RUNNING,
    /** Blocked on breaking a block. */
    DIGGING,
    PAUSED,
    FAULTED,
    OVERHEATED,
    /** Running while the global budget is throttling. */
    THROTTLED,
    EMERGENCY_STOP,
    /** Blocked on placing, using, storing or withdrawing. */
    WORKING;

    /** Decoded by ordinal; an unknown id reads as IDLE. */
    private static final VisualState[] VALUES = values();

    public byte id() {
        return (byte) ordinal();
    }

    public static VisualState of(final byte id) {
        // Negative or too large ids read as IDLE instead of throwing.
        return id >= 0 && id < VALUES.length ? VALUES[id] : IDLE;
    }

    /**
     * The state shown for a machine state and its pending command.
     */
    public static VisualState of(final AutomatonState state, @Nullable final WorldCommand pending) {
        // The switch has no default, so a new AutomatonState fails to compile until it is mapped
        // here.
        return switch (state) {
            case RUNNABLE -> RUNNING;
            case BLOCKED -> blocked(pending);
            case HALTED -> IDLE;
            case FAULTED -> FAULTED;
            case OVERHEATED -> OVERHEATED;
        };
    }

    /** A blocked machine shows what its pending command does. */
    private static VisualState blocked(@Nullable final WorldCommand pending) {
        // instanceof is false for null, so a missing pending command falls through to RUNNING.
        if (pending instanceof WorldCommand.DigBlock) {
            return DIGGING;
        }
        if (pending instanceof WorldCommand.PlaceBlock || pending instanceof WorldCommand.UseItem
                || pending instanceof WorldCommand.StoreItem || pending instanceof WorldCommand.WithdrawItem) {
            return WORKING;
        }
        // Any other or no pending command shows as running.
        return RUNNING;
    }

    /**
     * {@link #of(AutomatonState, WorldCommand)} with the throttle overlaid; only RUNNING turns into THROTTLED.
     */
    public static VisualState of(final AutomatonState state, @Nullable final WorldCommand pending, final boolean throttled) {
        final VisualState shown = of(state, pending);
        return throttled && shown == RUNNING ? THROTTLED : shown;
    }
}
