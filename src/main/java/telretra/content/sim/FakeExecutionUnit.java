/*
 * Plays back a fixed list of steps as an execution unit, charging a flat cost for each step and
 * letting spin steps spread their cycles over several calls. Each run call advances until the
 * budget is short or a step must return a status. World actions come back as Blocked with their
 * command and tick count, halt and fault end the run, and say and emit post commands through the
 * context and continue. The script position and the leftover spin cycles persist between calls.
 */
package telretra.content.sim;

import java.util.ArrayList;
import java.util.List;

import telretra.content.exec.BotBindings;
import telretra.content.runtime.ExecutionContext;
import telretra.content.runtime.ExecutionStatus;
import telretra.content.runtime.ExecutionUnit;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.EntityState;
import telretra.content.world.ItemStack;
import telretra.content.world.WorldCommand;

public final class FakeExecutionUnit implements ExecutionUnit {
    /** Cost charged for every step other than a spin. */
    public static final long CALL_COST = 2L;

    public static final int MOVE_TICKS = 4;
    public static final int TURN_TICKS = 1;
    public static final int DIG_TICKS = 2;
    public static final int PLACE_TICKS = 1;

    /** One primitive step of the script. */
    public sealed interface Step
            permits Step.Say, Step.MoveForward, Step.TurnLeft, Step.TurnRight,
            Step.Dig, Step.Place, Step.Emit, Step.Block, Step.Spin, Step.Halt, Step.Fault {
        /** Emit a say command and continue. */
        record Say(String text) implements Step {}

        /** Request a one-block move toward the current facing. */
        record MoveForward() implements Step {}

        /** Request a left turn, one tick. */
        record TurnLeft() implements Step {}

        /** Request a right turn, one tick. */
        record TurnRight() implements Step {}

        /** Request digging the block in front, two ticks. */
        record Dig() implements Step {}

        /** Request placing a block in front, one tick. */
        record Place(BlockState state) implements Step {}

        /** Emit a command and continue. */
        record Emit(WorldCommand command) implements Step {}

        /** Suspend on the given command for the given duration. */
        record Block(WorldCommand command, int durationTicks) implements Step {}

        /** Consume cycles without requesting an action. */
        record Spin(long cycles, boolean progressed) implements Step {}

        /** Complete the run. */
        record Halt(int exitCode) implements Step {}

        /** Fail the run with the given fault code. */
        record Fault(String code) implements Step {}
    }

    private final List<Step> script;
    private final List<ActionResult> results = new ArrayList<>();
    /**
     * Index of the next step. It advances before a blocking step returns, so the following run
     * resumes after that step.
     */
    private int next;
    /**
     * Cycles still owed to the current Spin step. Zero means that spin has not started yet.
     */
    private long spinRemaining;

    public FakeExecutionUnit(List<Step> script) {
        this.script = List.copyOf(script);
    }

    /** Every result delivered through complete, in order. */
    public List<ActionResult> results() {
        return List.copyOf(results);
    }

    /** Next primitive step to execute. */
    public int position() {
        return next;
    }

    @Override
    public ExecutionStatus run(long cycleBudget, ExecutionContext context) {
        long used = 0;
        boolean progressed = false;
        while (next < script.size()) {
            Step step = script.get(next);
            if (step instanceof Step.Spin spin) {
                // A zero remainder loads the spin's full count. A Spin of zero cycles therefore
                // takes a zero slice and moves straight on.
                if (spinRemaining == 0) {
                    spinRemaining = spin.cycles();
                }
                // Example: budget 10, 3 already used, 20 cycles owed. The slice is 7, leaving 13
                // for the next call, and the call returns Running with all 10 used.
                long slice = Math.min(spinRemaining, cycleBudget - used);
                spinRemaining -= slice;
                used += slice;
                // Progress counts only if cycles were actually spent here and the spin is flagged
                // as progressing.
                if (slice > 0 && spin.progressed()) {
                    progressed = true;
                }
                if (spinRemaining > 0) {
                    return new ExecutionStatus.Running(used, progressed);
                }
                next++;
                // A finished spin that used the whole budget returns Running instead of starting
                // another step.
                if (used >= cycleBudget) {
                    return new ExecutionStatus.Running(used, progressed);
                }
                continue;
            }
            // Each step is paid for up front. With budget 3 and 2 already used, the call returns
            // Running and the same step is retried on the next call.
            if (used + CALL_COST > cycleBudget) {
                return new ExecutionStatus.Running(used, progressed);
            }
            used += CALL_COST;
            // Advancing before the switch means a Blocked, Halted or Faulted return never replays
            // this step.
            next++;
            progressed = true;
            EntityState self = context.self();
            BlockPos front = self.position().towards(self.facing());
            switch (step) {
                case Step.Say say -> context.emit(new WorldCommand.Say(self.id(), say.text()));
                case Step.Emit emit -> context.emit(emit.command());
                case Step.MoveForward ignored -> {
                    return new ExecutionStatus.Blocked(used,
                            new WorldCommand.MoveEntity(self.id(), front), MOVE_TICKS);
                }
                case Step.TurnLeft ignored -> {
                    return new ExecutionStatus.Blocked(used,
                            new WorldCommand.TurnEntity(self.id(), self.facing().left()), TURN_TICKS);
                }
                case Step.TurnRight ignored -> {
                    return new ExecutionStatus.Blocked(used,
                            new WorldCommand.TurnEntity(self.id(), self.facing().right()), TURN_TICKS);
                }
                case Step.Dig ignored -> {
                    // The drop is computed from the block in the context's snapshot at the moment
                    // the dig is requested.
                    ItemStack drop = BotBindings.dropOf(context.snapshot().blockAt(front));
                    return new ExecutionStatus.Blocked(used,
                            new WorldCommand.DigBlock(self.id(), front, drop), DIG_TICKS);
                }
                case Step.Place placing -> {
                    ItemStack item = new ItemStack(placing.state().id(), 1);
                    return new ExecutionStatus.Blocked(used,
                            new WorldCommand.PlaceBlock(self.id(), front, item), PLACE_TICKS);
                }
                case Step.Block block -> {
                    return new ExecutionStatus.Blocked(used, block.command(), block.durationTicks());
                }
                case Step.Halt halt -> {
                    return new ExecutionStatus.Halted(used, halt.exitCode());
                }
                case Step.Fault fault -> {
                    return new ExecutionStatus.Faulted(used, fault.code());
                }
                // Unreachable, because spins continue before the switch. The case keeps the sealed
                // switch exhaustive.
                case Step.Spin ignored -> throw new IllegalStateException("Spin is handled above");
            }
        }
        // Running off the end of the script halts with exit code 0, and later calls do the same.
        return new ExecutionStatus.Halted(used, 0);
    }

    @Override
    public ExecutionStatus step(long cycleBudget, ExecutionContext context) {
        // Capping the budget at CALL_COST lets at most one non-spin step run per call, and a spin
        // gets at most two cycles.
        return run(Math.min(cycleBudget, CALL_COST), context);
    }

    @Override
    public void complete(ActionResult result) {
        results.add(result);
    }
}
