package telretra.content.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

import telretra.content.world.BlockPos;
import telretra.content.world.Clock;
import telretra.content.world.EntityAccess;
import telretra.content.world.EntityState;
import telretra.content.world.InventoryAccess;
import telretra.content.world.NetworkChannel;
import telretra.content.world.Region;
import telretra.content.world.WorldAccess;
import telretra.content.world.WorldCommand;
import telretra.content.world.WorldSnapshot;

/**
 * Runs all registered automata one tick at a time.
 *
 * <h3>One tick, five phases</h3>
 * <ol>
 *   <li><b>Snapshot.</b> For each runnable VM, build the {@link ExecutionContext} around a
 *       {@link WorldSnapshot} reduced by its sensor radius. The snapshot is taken before any slice
 *       runs.</li>
 *   <li><b>Run.</b> Give every runnable VM one slice of this tick's budget. Slices may overlap,
 *       but an emitted command stays buffered in its context.</li>
 *   <li><b>Collect.</b> After the last slice, emitted commands and slice statuses are read in
 *       run order of the VMs that produced them.</li>
 *   <li><b>Apply.</b> Apply emitted commands in {@code (sequence, emission order)}.</li>
 *   <li><b>Advance blocking actions.</b> Advance each pending action; one that is due is applied
 *       and reported back to its VM.</li>
 * </ol>
 *
 * <h3>Guarantees</h3>
 * <ul>
 *   <li>A VM reads only the frozen world and cannot change it directly.</li>
 *   <li>Emitted commands reach the world in {@code (sequence, emission order)} order.</li>
 * </ul>
 */
public final class TickScheduler implements Clock {

    /** Fault code for an automaton whose entity has disappeared from the world. */
    public static final String FAULT_ENTITY_MISSING = "entity-missing";

    private final WorldAccess       world;
    private final EntityAccess      entities;
    private final InventoryAccess   inventories;
    private final CommandApplier    applier;
    private final SchedulerConfig   config;
    private final Executor          workers;
    /**
     * Kept sorted by ascending sequence, and that order is the run order.
     */
    private final List<Automaton>   automata = new ArrayList<>();

    /**
     * One past the highest sequence ever registered. Unregistering does not lower it, so default
     * registrations never reuse a freed slot.
     */
    private long nextSequence;
    private long tick;
    private long previousTickCycles;

    /**
     * Creates a scheduler that runs the slices of one tick on the calling thread.
     */
    public TickScheduler(WorldAccess world, EntityAccess entities, InventoryAccess inventories,
            NetworkChannel network, SchedulerConfig config) {
        // Runnable::run executes each slice inside execute, so slices run one after another in
        // sequence order.
        this(world, entities, inventories, network, config, Runnable::run);
    }

    /**
     * Creates a scheduler that dispatches VM slices through {@code workers}.
     */
    public TickScheduler(WorldAccess world, EntityAccess entities, InventoryAccess inventories,
            NetworkChannel network, SchedulerConfig config, Executor workers) {
        this.world = world;
        this.entities = entities;
        this.inventories = inventories;
        this.applier = new CommandApplier(world, entities, inventories, network);
        this.config = config;
        this.workers = workers;
    }

    /**
     * Registers a VM for {@code entityId}, placing it after every current
     * registration in the run order.
     *
     * @param unit  the VM this entity runs
     */
    public Automaton register(long entityId, AutomatonModel model, ExecutionUnit unit) {
        return register(entityId, model, unit, nextSequence);
    }

    /**
     * Registers a VM at an explicit run-order slot.
     *
     * @throws IllegalArgumentException if the sequence is negative or already taken
     */
    public Automaton register(long entityId, AutomatonModel model, ExecutionUnit unit, long sequence) {
        // Negative sequences are rejected.
        if (sequence < 0L) {
            throw new IllegalArgumentException("Negative sequence %d".formatted(sequence));
        }
        int at = automata.size();
        // The scan runs from the end because default registrations append. With sequences [0, 2,
        // 5], inserting 3 stops at index 2.
        while (at > 0 && automata.get(at - 1).sequence() >= sequence) {
            if (automata.get(at - 1).sequence() == sequence) {
                throw new IllegalArgumentException("Sequence %d is already registered".formatted(sequence));
            }
            at--;
        }
        Automaton automaton = new Automaton(sequence, entityId, model, unit);
        automata.add(at, automaton);
        // A later default registration goes after an explicit one. Registering 10 makes the next
        // default 11.
        nextSequence = Math.max(nextSequence, sequence + 1L);
        return automaton;
    }

    /** Removes a VM; returns whether it was registered. */
    public boolean unregister(Automaton automaton) {
        return automata.remove(automaton);
    }

    /** The registered automata in run order. */
    public List<Automaton> automata() {
        // A copy, so callers cannot reorder or edit the run order.
        return List.copyOf(automata);
    }

    @Override
    public long tick() {
        return tick;
    }

    /**
     * {@code true} while any automaton is not in a terminal state.
     */
    public boolean hasActiveAutomata() {
        for (Automaton automaton : automata) {
            if (!automaton.state().isTerminal()) {
                return true;
            }
        }
        return false;
    }

    /** Runs one tick and reports what was decided and applied. */
    public TickReport runTick() {
        // Phase 1: snapshot. Everything is captured before any instruction runs.
        List<Dispatch> dispatches = new ArrayList<>();
        for (Automaton automaton : automata) {
            if (!automaton.isDispatchable()) {
                continue;
            }
            Optional<EntityState> self = entities.entity(automaton.entityId());
            // A VM whose entity is gone is faulted and gets no slice, so it emits nothing this
            // tick.
            if (self.isEmpty()) {
                automaton.fault(FAULT_ENTITY_MISSING);
                continue;
            }
            // The policy sees the total cycles all VMs used last tick. A result of zero or less is
            // raised to one cycle so every dispatched VM can make progress.
            long budget = Math.max(1L, config.budgetPolicy()
                    .effectiveBudget(automaton.model().hardware().cpu().cyclesPerTick(), previousTickCycles));
            // Per-automaton bounds are clipped to the world. Without bounds, the whole world
            // applies.
            Region within = automaton.bounds().map(bounds -> clip(bounds, world.bounds())).orElse(world.bounds());
            WorldSnapshot snapshot = snapshotWithin(self.get(), automaton.model().hardware().sensorRadius(), within);
            SliceContext context = new SliceContext(tick, snapshot, self.get());
            ExecutionUnit unit = automaton.unit();
            boolean stepped = automaton.takeStep();
            // Tasks are only built here. None runs until every snapshot of the tick exists.
            FutureTask<ExecutionStatus> slice = stepped
                    ? new FutureTask<>(() -> unit.step(budget, context))
                    : new FutureTask<>(() -> unit.run(budget, context));
            dispatches.add(new Dispatch(automaton, budget, context, slice, stepped));
        }

        // Phase 2: run. Slices write only their own contexts.
        for (Dispatch dispatch : dispatches) {
            // All slices are submitted before any is awaited, so a worker pool can run them side
            // by side.
            workers.execute(dispatch.slice());
        }
        for (Dispatch dispatch : dispatches) {
            // A failing slice does not stop this loop, so every slice has finished before join can
            // throw.
            await(dispatch.slice());
        }

        // Phase 3: collect. Registration order is run order.
        List<TickReport.Slice> slices = new ArrayList<>();
        List<Emitted> emitted = new ArrayList<>();
        long cyclesThisTick = 0L;
        for (Dispatch dispatch : dispatches) {
            // The first failed slice aborts the tick here. That happens before any command is
            // applied and before the tick counter advances.
            ExecutionStatus status = join(dispatch.slice());
            Automaton automaton = dispatch.automaton();
            automaton.recordSlice(status, dispatch.budget(), config.watchdogTicks(),
                    dispatch.stepped() || automaton.unit().debugStopped());
            cyclesThisTick += status.cyclesUsed();
            // Safe to read without locking: FutureTask.get ordered the slice's writes before this
            // point.
            for (WorldCommand command : dispatch.context().commands) {
                emitted.add(new Emitted(automaton, command));
            }
            slices.add(new TickReport.Slice(automaton.sequence(), automaton.entityId(), dispatch.budget(), status,
                    automaton.state()));
        }

        // Phase 4: immediate actions enter the world before any blocking action finishes.
        List<TickReport.AppliedCommand> applied = new ArrayList<>();
        for (Emitted entry : emitted) {
            // Refused commands stay in the report with succeeded false. Order is sequence, then
            // emission order.
            boolean succeeded = apply(entry.automaton, entry.command);
            applied.add(new TickReport.AppliedCommand(entry.automaton.sequence(), entry.command, succeeded, false));
        }

        // Phase 5: advance previously blocked actions and apply those due to finish.
        for (Automaton automaton : automata) {
            // Only blocked automata carry a pending action to advance.
            if (automaton.state() != AutomatonState.BLOCKED) {
                continue;
            }
            Optional<WorldCommand> due = automaton.advancePendingAction();
            if (due.isPresent()) {
                // The due action goes through the same actor check as immediate commands.
                boolean succeeded = apply(automaton, due.get());
                applied.add(new TickReport.AppliedCommand(automaton.sequence(), due.get(), succeeded, true));
                // The result carries the tick that is finishing, not the next one.
                automaton.completePendingAction(new ExecutionUnit.ActionResult(due.get(), succeeded, tick));
            }
        }

        TickReport report = new TickReport(tick, slices, applied, cyclesThisTick);
        // Stored only after the report, so the next tick's budgets use this tick's total.
        previousTickCycles = cyclesThisTick;
        // Advanced last, so every context, snapshot and action result of this tick reports the
        // same tick.
        tick++;
        return report;
    }

    /**
     * Builds a snapshot around {@code self} at radius {@code radius}, clipped to the world bounds.
     */
    public WorldSnapshot snapshotAround(EntityState self, int radius) {
        return snapshotWithin(self, radius, world.bounds());
    }

    /** Builds a snapshot of the whole world bounds. */
    public WorldSnapshot snapshotAll() {
        return WorldSnapshot.capture(world, entities, inventories, this, world.bounds());
    }

    private WorldSnapshot snapshotWithin(EntityState self, int radius, Region bounds) {
        BlockPos center = self.position();
        // A cube of side 2 × radius + 1. Radius 8 at (0, 64, 0) covers (-8, 56, -8) to (8, 72, 8).
        Region view = new Region(center.offset(-radius, -radius, -radius), center.offset(radius, radius, radius));
        return WorldSnapshot.capture(world, entities, inventories, this, clip(view, bounds));
    }

    /** A VM may act only for its own entity; commands for any other entity are refused. */
    private boolean apply(Automaton automaton, WorldCommand command) {
        // The actor check short-circuits, so a command for another entity never reaches the
        // applier.
        return command.actor() == automaton.entityId() && applier.apply(command);
    }

    private static void await(FutureTask<?> slice) {
        try {
            // Only waits. Failures are swallowed here and reported by join.
            slice.get();
        } catch (ExecutionException e) {
            // join reports the slice outcome.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while joining VM slices", e);
        }
    }

    private static ExecutionStatus join(FutureTask<ExecutionStatus> slice) {
        try {
            return slice.get();
        } catch (ExecutionException e) {
            // The slice's own exception becomes the cause, not the ExecutionException wrapper.
            throw new IllegalStateException("VM slice failed", e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while joining VM slices", e);
        }
    }

    private static Region clip(Region view, Region bounds) {
        // The intersection taken axis by axis. A view of x 10..20 inside bounds of x 0..15 gives x
        // 10..15.
        BlockPos min = new BlockPos(Math.max(view.min().x(), bounds.min().x()),
                Math.max(view.min().y(), bounds.min().y()), Math.max(view.min().z(), bounds.min().z()));
        BlockPos max = new BlockPos(Math.min(view.max().x(), bounds.max().x()),
                Math.min(view.max().y(), bounds.max().y()), Math.min(view.max().z(), bounds.max().z()));
        // With no overlap on any axis, the result is the single block at the bounds' minimum
        // corner, never an inverted region.
        if (min.x() > max.x() || min.y() > max.y() || min.z() > max.z()) {
            return new Region(bounds.min(), bounds.min());
        }
        return new Region(min, max);
    }

    private record Emitted(Automaton automaton, WorldCommand command) {
    }

    private record Dispatch(Automaton automaton, long budget, SliceContext context,
            FutureTask<ExecutionStatus> slice, boolean stepped) {
    }

    /** The scheduler's own context: commands are only buffered here. */
    private static final class SliceContext implements ExecutionContext {

        private final long tick;
        private final WorldSnapshot snapshot;
        private final EntityState self;
        /**
         * Not synchronized: only the slice that owns this context writes to it, and the scheduler
         * reads it after the slice has finished.
         */
        private final List<WorldCommand> commands = new ArrayList<>();

        SliceContext(long tick, WorldSnapshot snapshot, EntityState self) {
            this.tick = tick;
            this.snapshot = snapshot;
            this.self = self;
        }

        @Override
        public long tick() {
            return tick;
        }

        @Override
        public WorldSnapshot snapshot() {
            return snapshot;
        }

        @Override
        public EntityState self() {
            return self;
        }

        @Override
        public void emit(WorldCommand command) {
            commands.add(command);
        }
    }
}
