package telretra.content.runtime;

import java.util.List;

import telretra.content.world.WorldCommand;

/**
 * What one tick did, in the order it ran or applied it.
 *
 * @param slices   one per VM that ran, ordered by sequence
 * @param commands the commands in the order they were applied
 */
public record TickReport(long tick, List<TickReport.Slice> slices, List<TickReport.AppliedCommand> commands,
        long cyclesUsed) {

    /**
     * Copied so the report cannot change after the tick. List.copyOf also rejects null elements.
     */
    public TickReport {
        slices = List.copyOf(slices);
        commands = List.copyOf(commands);
    }

    /**
     * One VM's slice of one tick.
     *
     * @param stateAfter the entity's state once the slice had been folded in
     */
    public record Slice(long sequence, long entityId, long budget, ExecutionStatus status, AutomatonState stateAfter) {
    }

    /**
     * One applied command. {@code succeeded} is whether it took effect.
     *
     * @param blocking {@code true} for a blocking action that was due this tick
     */
    public record AppliedCommand(long sequence, WorldCommand command, boolean succeeded, boolean blocking) {
    }
}
