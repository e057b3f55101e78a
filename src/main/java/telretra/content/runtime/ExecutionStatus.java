package telretra.content.runtime;

import telretra.content.world.WorldCommand;

/** What a VM slice ended with. */
public sealed interface ExecutionStatus {

    /** Cycles consumed during the slice. */
    long cyclesUsed();

    /** The program kept running or idling and simply used up its slice. */
    record Running(long cyclesUsed, boolean progressed) implements ExecutionStatus {
    }

    /** The program asked for a slow action and is waiting for it to finish. */
    record Blocked(long cyclesUsed, WorldCommand action, int durationTicks) implements ExecutionStatus {
        /**
         * A duration of zero or less is rejected when the record is built.
         */
        public Blocked {
            if (durationTicks < 1) {
                throw new IllegalArgumentException("Blocking duration must be at least 1 tick");
            }
        }
    }

    /** The program finished on its own. */
    record Halted(long cyclesUsed, int exitCode) implements ExecutionStatus {
    }

    /** The program hit an execution problem. */
    record Faulted(long cyclesUsed, String code) implements ExecutionStatus {
    }
}
