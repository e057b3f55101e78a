/*
 * Maps the running miner's visual state and three flags to the enabled toolbar buttons and the Run
 * button's action; Run's enablement ignores whether a miner is present.
 */
package telretra.editor.model;

import telretra.common.automaton.VisualState;

/**
 * Which toolbar controls are live, and what the run button does, for the
 * running miner's state.
 */
public record ToolbarState(boolean run, boolean pause, boolean step, boolean stop,
        boolean reset, Run onRun) {

    public enum Run { FOCUS_FIRST_ERROR, RESUME, SEND }

    public static ToolbarState of(VisualState state, boolean hasMiner,
                                  boolean hasErrors, boolean inMission) {
        boolean run = switch (state) {
            case IDLE, COMPILE_ERROR, PAUSED, FAULTED, OVERHEATED -> true;
            case COMPILING, RUNNING, DIGGING, WORKING, THROTTLED, EMERGENCY_STOP -> false;
        };
        boolean active = switch (state) {
            case COMPILING, RUNNING, DIGGING, WORKING, THROTTLED -> true;
            default -> false;
        };
        boolean paused = state == VisualState.PAUSED;
        // Errors win over state: with errors, Run focuses the first error even when PAUSED, which
        // would otherwise resume.
        Run onRun = hasErrors ? Run.FOCUS_FIRST_ERROR
                : paused ? Run.RESUME : Run.SEND;
        // Pause needs an active state, step needs PAUSED, and stop needs either; reset follows
        // inMission alone, so PAUSED with a miner enables step and stop but not pause.
        return new ToolbarState(run, hasMiner && active, hasMiner && paused,
                hasMiner && (active || paused), inMission, onRun);
    }
}
