package telretra.lang.vm.debug;

import java.util.BitSet;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.SourceManager;
import telretra.lang.vm.FrameView;
import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.VmSnapshot;
import telretra.lang.vm.VmStatus;

/**
 * Breakpoints, stepping, reverse-step, and the once-per-slice trace fork. Drives
 * {@link #run} with a disposable {@link VmSnapshot} taken at each {@link #beginSlice
 * slice start}; stepping back inside the recording forks the slice start and
 * re-drives forward to the requested entry, so a restored machine is never mutated.
 */
public final class DebugSession {
  public enum Mode {
    /** Run to the next breakpoint. */
    CONTINUE,
    /** Run until the source line changes, descending into calls. */
    STEP_INTO,
    /** Run until the source line changes at the current frame or an outer one. */
    STEP_OVER,
    /** Run until the source line changes in an outer frame. */
    STEP_OUT,
    /** One instruction, then report. */
    SLOW;
  }

  /**
   * NONE after any run that ended for another reason: a cycle limit, a halt, a fault, or plain
   * continue.
   */
  public enum Stop { NONE, BREAKPOINT, STEP }

  private final VirtualMachine vm;
  private final TraceRing ring;
  private final BitSet breakpoints = new BitSet();

  /**
   * Null when the slice is unarmed or the snapshot exceeded its budget; reverse stepping then has
   * nothing to fork.
   */
  private @Nullable VmSnapshot keyframe;
  private Stop lastStop = Stop.NONE;
  /** The pc a stop reported at. A breakpoint stop leaves the machine parked on
   *  its instruction, so resuming from there runs it before looking for that
   *  breakpoint again. */
  private int stopPc = -1;
  // --- Reverse mode ---
  private @Nullable VirtualMachine view;
  /**
   * -1 means the live machine is shown rather than a rewound fork.
   */
  private int viewIndex = -1;

  public DebugSession(VirtualMachine vm, @Nullable SourceManager sources, TraceRing ring) {
    this.vm = vm;
    this.ring = ring;
  }

  /**
   * Sets or clears a breakpoint at the first code covered by {@code line} at or
   * after it. A line with no code (a comment, a bare brace) cannot stop anything,
   * which is why the line the mark lands on is returned.
   */
  public int toggleBreakpoint(int sourceId, int line) {
    int size = vm.program().codeSize();
    int best = -1;
    int bestLine = Integer.MAX_VALUE;
    // Scans every pc for the lowest line at or after the request in this source. Only instruction
    // starts carry a line, and ties keep the lowest pc.
    for (int pc = 0; pc < size; pc++) {
      int key = ring.lineOf(pc);
      if (key < 0 || key >>> TraceRing.LINE_BITS != sourceId) continue;
      int l = key & TraceRing.LINE_MASK;
      if (l >= line && l < bestLine) {
        bestLine = l;
        best = pc;
      }
    }
    if (best < 0) return -1;
    // Asking again for the same line picks the same pc, so a second call clears the mark.
    breakpoints.flip(best);
    return bestLine;
  }

  /** The breakpoints as program counters, for display. */
  public BitSet breakpoints() {
    // A copy, so display code cannot change which pcs stop.
    return (BitSet) breakpoints.clone();
  }

  /** Call at every slice boundary, before the slice's cycles run. */
  public void beginSlice(long maxSnapshotBytes) {
    // A new keyframe replaces the old one, so any rewound view from the previous slice is dropped.
    view = null;
    viewIndex = -1;
    boolean armed = maxSnapshotBytes > 0;
    keyframe = null;
    // A snapshot over the budget is dropped for this slice; the ring then knows
    // not to promise restorable entries, and reverse stepping runs out of history.
    if (armed) {
      VmSnapshot shot = vm.snapshot();
      if (shot.size() <= maxSnapshotBytes) {
        keyframe = shot;
      }
    }
    // Tracing is on only while armed.
    vm.trace(armed ? ring : null);
    // Entries are promised as restorable only when a keyframe was actually kept.
    ring.beginSlice(keyframe != null);
  }

  /**
   * Runs towards {@code mode} for at most {@code maxCycles} cycles. Stepping and
   * breakpoints loop {@code step()} and check the position between instructions.
   */
  public VmStatus run(long maxCycles, Mode mode) {
    view = null;
    viewIndex = -1;
    lastStop = Stop.NONE;
    // Compared before stopPc is cleared; a run that starts anywhere else checks breakpoints
    // immediately.
    boolean resuming = vm.pc() == stopPc;
    stopPc = -1;
    VmStatus status = vm.status();
    if (status != VmStatus.RUNNING) return status;
    // SLOW reports a step only if the machine is still running after its one instruction.
    if (mode == Mode.SLOW) {
      status = vm.step();
      if (status == VmStatus.RUNNING) stop(Stop.STEP);
      return status;
    }
    if (mode == Mode.CONTINUE && breakpoints.isEmpty()) {
      // Nothing to watch for: run in slices, not instructions.
      return vm.run(maxCycles);
    }
    long start = vm.cycles();
    int line0 = currentLine();
    int depth0 = vm.depth();

    // With no line at the current pc, compare against the caller's position
    // and depth instead.
    if (line0 < 0 && depth0 > 1) {
      // After the decrement, depth0 - 1 indexes the caller's frame, whose saved pc supplies the
      // line.
      depth0--;
      line0 = ring.lineOf(vm.frames().get(depth0 - 1).pc());
    }

    while (status == VmStatus.RUNNING) {
      // A breakpoint stop parks the machine on its own instruction. Resuming must
      // run past it, or the same breakpoint would stop it on the spot.
      if (!resuming && breakpoints.get(vm.pc())) {
        stop(Stop.BREAKPOINT);
        return status;
      }
      resuming = false;
      // The breakpoint check comes first, so a breakpoint on the current pc is reported even with
      // no cycles left.
      if (vm.cycles() - start >= maxCycles) return status;
      status = vm.step();
      int line = currentLine();
      // Same-line steps, pcs with no line, and every step under CONTINUE keep going; only a new
      // line can end a step mode.
      if (status != VmStatus.RUNNING || mode == Mode.CONTINUE || line == line0 || line < 0) {
        continue;
      }
      boolean stop = switch (mode) {
        case STEP_INTO -> true;
        // STEP_OVER accepts the starting frame or an outer one; STEP_OUT needs a strictly outer
        // frame.
        case STEP_OVER -> vm.depth() <= depth0;
        case STEP_OUT -> vm.depth() < depth0;
        case CONTINUE, SLOW -> false;
      };
      if (stop) {
        stop(Stop.STEP);
        return status;
      }
    }
    return status;
  }

  private void stop(Stop why) {
    lastStop = why;
    // Remembering the pc lets the next run recognise it is resuming and step past this
    // instruction.
    stopPc = vm.pc();
  }

  /** The source line the machine stands on, or -1 outside the code. */
  private int currentLine() {
    int pc = vm.pc();
    // A pc at or past the code end has no line, rather than indexing out of the table.
    return pc < vm.program().codeSize() ? ring.lineOf(pc) : -1;
  }

  public Stop lastStop() {
    return lastStop;
  }

  /** Step backwards by line. */
  public boolean stepBack(int lines) {
    // Live, the position is one past the newest entry. The target is clamped at the oldest
    // restorable entry, and false means there is no history left.
    int from = ring.restorableFrom();
    int position = viewIndex < 0 ? ring.size() : viewIndex;
    if (lines <= 0 || position <= from) return false;
    show(Math.max(from, position - lines));
    return true;
  }

  /** Step forwards; leaving the recording returns to live execution. */
  public boolean stepForward(int lines) {
    if (lines <= 0 || viewIndex < 0) return false;
    if (lines >= ring.size() - viewIndex) {
      view = null;
      viewIndex = -1;
    } else {
      show(viewIndex + lines);
    }
    return true;
  }

  private void show(int index) {
    TraceRing.LineEntry entry = ring.at(index);
    VmSnapshot shot = keyframe;
    if (shot == null || !entry.restorable()) {
      throw new IllegalStateException("Entry " + index + " is not restorable");
    }
    // The snapshot is restored into a fork, so the live machine and the keyframe stay untouched.
    VirtualMachine fork = vm.fork();
    fork.restore(shot);
    // Entry steps count from the slice start, and the replay stops early if the fork halts or
    // faults.
    for (int i = 0; i < entry.steps() && fork.status() == VmStatus.RUNNING; i++) {
      fork.step();
    }
    // A replay that lands somewhere other than the recorded entry is a
    // determinism failure, not something to show.
    if (fork.pc() != entry.pc() || fork.depth() != entry.depth()) {
      throw new IllegalStateException("Replay diverged: expected pc " + entry.pc()
          + " at depth " + entry.depth() + " after " + entry.steps() + " steps,"
          + " got pc " + fork.pc() + " at depth " + fork.depth());
    }
    view = fork;
    viewIndex = index;
  }

  public int viewIndex() {
    return viewIndex;
  }

  /** The machine to inspect: the rewound fork while reversing, else the live one. */
  public VirtualMachine view() {
    return view == null ? vm : view;
  }

  public TraceRing ring() {
    return ring;
  }
}
