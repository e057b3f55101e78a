package telretra.editor.model;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import telretra.common.automaton.VisualState;

/**
 * The running miner an editor talks to, as seen by the editor glue.
 */
public record MinerLink(boolean present, boolean inMission, Supplier<VisualState> state,
        IntSupplier gauge, BooleanSupplier awaitingInput, IntSupplier hardware) {

    /**
     * Each shorter constructor chains to the next longer one and defaults the dropped supplier:
     * hardware to 0, awaitingInput to false, gauge to 0.
     */
    public MinerLink(boolean present, boolean inMission, Supplier<VisualState> state,
            IntSupplier gauge, BooleanSupplier awaitingInput) {
        this(present, inMission, state, gauge, awaitingInput, () -> 0);
    }

    public MinerLink(boolean present, boolean inMission, Supplier<VisualState> state, IntSupplier gauge) {
        this(present, inMission, state, gauge, () -> false);
    }

    public MinerLink(boolean present, boolean inMission, Supplier<VisualState> state) {
        this(present, inMission, state, () -> 0);
    }

    /** No miner: idle, not in a mission, every gauge at zero. */
    public static MinerLink none() {
        // Every supplier is non-null, so callers can poll state and gauges without first checking
        // present.
        return new MinerLink(false, false, () -> VisualState.IDLE, () -> 0, () -> false, () -> 0);
    }
}
