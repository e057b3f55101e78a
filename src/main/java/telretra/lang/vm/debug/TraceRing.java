package telretra.lang.vm.debug;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.FunctionInfo;
import telretra.lang.bytecode.Verifier;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;
import telretra.lang.vm.ExecutionTrace;
import telretra.lang.vm.VirtualMachine;

/**
 * The bounded execution trace that breakpoints and stepping read from. Fixed
 * capacity, overwrite-oldest.
 *
 * <p>Every instruction updates the per-function call counts.
 *
 * <p>One compact entry is recorded per source line reached, plus the slice's
 * step count at that point. Stepping backwards forks the slice's start
 * {@code VmSnapshot} and runs forward to the requested entry. Entries from
 * earlier slices, or from a slice without a snapshot, are kept but refuse to
 * restore.
 *
 * <p>The ring records only when the source line changes.
 */
public final class TraceRing implements ExecutionTrace {
  /**
   * Once 4096 entries exist, each new entry overwrites the oldest.
   */
  public static final int LINE_ENTRIES = 4096;
  /** Line numbers occupy the low bits of a line entry's key; the high bits carry
   *  the source id, so multi-file sources do not share one line space. */
  public static final int LINE_BITS = 20;
  /** The line bits of a line entry's key. */
  public static final int LINE_MASK = (1 << LINE_BITS) - 1;

  private final VirtualMachine vm;
  private final int[] lineOfPc;
  private final int entryFunction;
  private final int entryPc;
  private final int[] callCounts;

  private final int[] pc = new int[LINE_ENTRIES];
  private final int[] sourceId = new int[LINE_ENTRIES];
  private final int[] line = new int[LINE_ENTRIES];
  private final int[] depth = new int[LINE_ENTRIES];
  private final int[] slice = new int[LINE_ENTRIES];
  private final int[] steps = new int[LINE_ENTRIES];
  /**
   * Counts every entry ever appended; total % LINE_ENTRIES is the next slot.
   */
  private long total;

  private int currentSlice;
  private boolean restorable;
  private int stepsInSlice;
  private int lastLine = -1;
  private int depthBefore;
  private boolean entered;

  public TraceRing(
      BytecodeProgram program,
      @Nullable SourceManager sources,
      VirtualMachine vm) {
    this.vm = vm;
    int[] code = program.code();
    // -1 means "no line here".
    lineOfPc = new int[code.length];
    Arrays.fill(lineOfPc, -1);
    List<BitSet> starts = Verifier.instructionStarts(program);
    List<FunctionInfo> functions = program.functions();
    callCounts = new int[functions.size()];
    entryFunction = program.entryFunction();
    entryPc = functions.get(entryFunction).entryPc();

    for (int f = 0; f < functions.size(); f++) {
      FunctionInfo function = functions.get(f);
      BitSet fs = starts.get(f);
      for (int pc = fs.nextSetBit(0); pc >= 0; pc = fs.nextSetBit(pc + 1)) {
        int absolute = function.entryPc() + pc;
        Span span = function.spanAt(absolute);
        if (span.isNone() || span.sourceId() < 0) continue;
        // Without a SourceManager the span's start offset stands in for the line.
        int lineNumber = sources == null
            ? span.start()
            : sources.fileOf(span).lineMap().lineOf(span.start());
        lineOfPc[absolute] = (span.sourceId() << LINE_BITS) | (lineNumber & LINE_MASK);
      }
    }
    this.depthBefore = vm.depth();
  }

  /** Begins a slice; its start is the rewind base for entries recorded in it. */
  public void beginSlice(boolean restorable) {
    // Bumping the slice number makes every older entry refuse to restore.
    currentSlice++;
    this.restorable = restorable;
    stepsInSlice = 0;
    // Clearing lastLine makes the first line of each slice recorded even if it repeats, giving the
    // slice a rewind target.
    lastLine = -1;
    depthBefore = vm.depth();
  }

  @Override
  public void executed(int absolutePc, int register, long value) {
    int depthAfter = vm.depth();
    // A depth rise means a call was entered, and the count goes to the function now executing.
    if (depthAfter > depthBefore) callCounts[vm.currentFunction()]++;
    // main's own invocation happens before depthBefore is first observed; the
    // entry instruction is the only chance to see it.
    if (absolutePc == entryPc && depthBefore == 1 && !entered) {
      entered = true;
      callCounts[entryFunction]++;
    }
    int key = lineOfPc[absolutePc];
    // Consecutive instructions on the same key add no entry; a loop spanning several lines adds
    // one per line visited.
    if (key >= 0 && key != lastLine) {
      lastLine = key;
      append(absolutePc, key);
    }
    stepsInSlice++;
    depthBefore = depthAfter;
  }

  private void append(int absolutePc, int key) {
    int slot = (int) (total % LINE_ENTRIES);
    pc[slot] = absolutePc;
    sourceId[slot] = key >>> LINE_BITS;
    line[slot] = key & LINE_MASK;
    depth[slot] = depthBefore;
    slice[slot] = currentSlice;
    // Both the depth and the step count are read before this instruction's own increments.
    // Replaying this many steps from the keyframe stops just before it, where pc and depth match.
    steps[slot] = stepsInSlice;
    total++;
  }

  /** Entries currently held, oldest first; {@link #at} indexes within this. */
  public int size() {
    return (int) Math.min(total, LINE_ENTRIES);
  }

  public LineEntry at(int index) {
    int size = size();
    if (index < 0 || index >= size) {
      throw new IndexOutOfBoundsException("Entry " + index + " of " + size);
    }
    // For example, with total 5000 and size 4096, index 0 is slot 904, the oldest surviving entry.
    int slot = (int) ((total - size + index) % LINE_ENTRIES);
    return new LineEntry(
        pc[slot], sourceId[slot], line[slot], depth[slot], steps[slot],
        restorable && slice[slot] == currentSlice);
  }

  /**
   * The oldest index that still restores: the first entry of the current slice,
   * or {@link #size()} when the slice has no snapshot.
   */
  public int restorableFrom() {
    int size = size();
    if (!restorable) return size;
    int index = size;
    // Walks back from the newest entry while entries still belong to the current slice.
    while (index > 0) {
      int slot = (int) ((total - size + index - 1) % LINE_ENTRIES);
      if (slice[slot] != currentSlice) break;
      index--;
    }
    return index;
  }

  /** Machine steps taken in the current slice. */
  public int stepsInSlice() {
    return stepsInSlice;
  }

  public int[] callCounts() {
    return callCounts.clone();
  }

  public int lineOf(int absolutePc) {
    // absolutePc must lie within the program's code; no range check is made here.
    return lineOfPc[absolutePc];
  }

  /** One trace entry, unpacked for display. */
  public record LineEntry(
      int pc, int sourceId, int line, int depth, int steps, boolean restorable) {}
}
