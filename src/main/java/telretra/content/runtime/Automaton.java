package telretra.content.runtime;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.compat.MatchException;
import telretra.content.world.Region;
import telretra.content.world.WorldCommand;

/**
 * A registered automaton as seen by the substrate.
 *
 * <p>The substrate owns this object's hardware ({@link #model()}), its {@linkplain #state() state}
 * and any {@linkplain #pendingAction() pending multi-tick action}; the program runs inside the
 * {@link ExecutionUnit}.
 */
public final class Automaton {
  /** Consecutive saturated ticks after which an automaton counts as throttled. */
  public static final int THROTTLE_TICKS = 3;

  private final long sequence;
  private final long entityId;
  private final AutomatonModel model;
  private final ExecutionUnit unit;
  private AutomatonState state = AutomatonState.RUNNABLE;
  private @Nullable PendingAction pending;
  private long totalCycles;
  private long ticksRun;
  private long cyclesWithoutProgress;
  private int saturatedTicks;
  private long lastSliceCycles;
  private @Nullable String faultCode;
  private int exitCode;
  private boolean paused;
  private boolean stepRequested;
  private @Nullable Region bounds;

  Automaton(long sequence, long entityId, AutomatonModel model, ExecutionUnit unit) {
    this.sequence = sequence;
    this.entityId = entityId;
    this.model = model;
    this.unit = unit;
    // Starts from the unit's own count, so cycles used before registration are included.
    this.totalCycles = unit.cycles();
  }

  public long sequence() {
    return this.sequence;
  }

  public long entityId() {
    return this.entityId;
  }

  public AutomatonModel model() {
    return this.model;
  }

  public AutomatonState state() {
    return this.state;
  }

  /** The automaton's own cycle counter: all cycles it has used. */
  public long totalCycles() {
    return this.totalCycles;
  }

  /** The most memory the execution unit has held at once. */
  public long memoryPeakBytes() {
    return this.unit.peakMemoryBytes();
  }

  public long ticksRun() {
    return this.ticksRun;
  }

  /** Consecutive slices that ended still running, not counting stepped slices. */
  public int saturatedTicks() {
    return this.saturatedTicks;
  }

  /** Cycles consumed by the most recent slice. */
  public long lastSliceCycles() {
    return this.lastSliceCycles;
  }

  public boolean throttled() {
    // True from the third consecutive saturated slice on; any other slice resets the count.
    return this.saturatedTicks >= THROTTLE_TICKS;
  }

  /** The multi-tick action in progress, if any. */
  public Optional<PendingAction> pendingAction() {
    return Optional.ofNullable(this.pending);
  }

  /** Whether the execution unit is waiting for input. */
  public boolean awaitingInput() {
    return this.unit.awaitingInput();
  }

  public Optional<String> faultCode() {
    return Optional.ofNullable(this.faultCode);
  }

  public int exitCode() {
    return this.exitCode;
  }

  public boolean paused() {
    return this.paused;
  }

  public void setPaused(final boolean paused) {
    this.paused = paused;
  }

  /** The region this automaton is confined to; empty when no confinement applies. */
  public Optional<Region> bounds() {
    return Optional.ofNullable(this.bounds);
  }

  public void setBounds(final @Nullable Region bounds) {
    this.bounds = bounds;
  }

  /** Requests one step: the next slice runs even while paused. Repeated requests collapse into one. */
  public void requestStep() {
    this.stepRequested = true;
  }

  /** True when the automaton should get a slice this tick. */
  public boolean isDispatchable() {
    // A paused automaton is dispatched only while a step request is waiting.
    return this.state.isRunnable() && (!this.paused || this.stepRequested);
  }

  ExecutionUnit unit() {
    return this.unit;
  }

  boolean takeStep() {
    // Clears the request so one request buys exactly one slice.
    final boolean step = this.stepRequested;
    this.stepRequested = false;
    return step;
  }

  void recordSlice(final ExecutionStatus status, final long budget, final int watchdogTicks, final boolean stepped) {
    this.totalCycles += status.cyclesUsed();
    this.ticksRun++;
    this.lastSliceCycles = status.cyclesUsed();
    /* A stepped slice never counts as saturated. */
    this.saturatedTicks = status instanceof ExecutionStatus.Running && !stepped ? this.saturatedTicks + 1 : 0;
    switch (status) {
      case final ExecutionStatus.Running running -> {
        /* Running without progress counts toward the watchdog; a stepped slice adds nothing to the stall. */
        if (running.progressed()) {
          this.cyclesWithoutProgress = 0;
        } else if (!stepped) {
          // The stall grows by the granted budget, not by the cycles actually used.
          this.cyclesWithoutProgress += budget;
        }
        /* A watchdogTicks of 0 disables the watchdog. */
        final long watchdogCycles = watchdogTicks
            * this.model.hardware().cpu().cyclesPerTick();
        // Example: 5 watchdog ticks at 1000 cycles per tick overheat once 5000 budgeted cycles
        // pass without progress; the automaton then leaves RUNNABLE and gets no more slices.
        if (watchdogTicks > 0 && this.cyclesWithoutProgress >= watchdogCycles) {
          this.state = AutomatonState.OVERHEATED;
          this.unit.overheated(watchdogTicks);
        }
      }
      case final ExecutionStatus.Blocked blocked -> {
        // The stall restarts, and the action waits its full duration.
        this.cyclesWithoutProgress = 0;
        this.pending = new PendingAction(blocked.action(), blocked.durationTicks(), blocked.durationTicks());
        this.state = AutomatonState.BLOCKED;
      }
      case final ExecutionStatus.Halted halted -> {
        this.exitCode = halted.exitCode();
        this.state = AutomatonState.HALTED;
      }
      case final ExecutionStatus.Faulted faulted -> {
        this.faultCode = faulted.code();
        this.state = AutomatonState.FAULTED;
      }
      // Any status other than these four throws.
      default -> throw new MatchException(null, null);
    }
  }

  /**
   * Advances the pending action by one world tick, returning its command once the action's ticks
   * have run out.
   */
  Optional<WorldCommand> advancePendingAction() {
    // A duration of 3 returns empty twice and the command on the third call; a duration of 0 or 1
    // commits on the first. The state stays BLOCKED until completePendingAction.
    final PendingAction current = this.pending;
    if (current == null) {
      return Optional.empty();
    }
    final PendingAction next = current.tick();
    if (next.remainingTicks() > 0) {
      this.pending = next;
      return Optional.empty();
    }
    this.pending = null;
    return Optional.of(current.command());
  }

  /** Hands an action's result to the execution unit and makes the automaton runnable again. */
  void completePendingAction(final ExecutionUnit.ActionResult result) {
    this.unit.complete(result);
    // Sets RUNNABLE whatever the state was before.
    this.state = AutomatonState.RUNNABLE;
  }

  /** Faults the automaton with the given code and drops any pending action. */
  void fault(final String code) {
    this.faultCode = code;
    // Dropping the action means its command never commits.
    this.pending = null;
    this.state = AutomatonState.FAULTED;
  }

  /**
   * A multi-tick in-world action in progress.
   *
   * @param command the in-world operation that commits when the duration runs out
   * @param remainingTicks ticks still to wait
   * @param durationTicks the action's original duration
   */
  public record PendingAction(WorldCommand command, int remainingTicks, int durationTicks) {
    /** The same action one tick closer to committing. */
    PendingAction tick() {
      return new PendingAction(this.command, this.remainingTicks - 1, this.durationTicks);
    }
  }
}
