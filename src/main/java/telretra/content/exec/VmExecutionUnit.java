package telretra.content.exec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.content.runtime.ExecutionContext;
import telretra.content.runtime.ExecutionStatus;
import telretra.content.runtime.ExecutionUnit;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Direction;
import telretra.content.world.ItemStack;
import telretra.content.world.PlayerSession;
import telretra.content.world.WorldCommand;
import telretra.i18n.MessageKey;
import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.FunctionInfo;
import telretra.lang.bytecode.Opcode;
import telretra.lang.bytecode.VerificationProblem;
import telretra.lang.bytecode.VerificationRule;
import telretra.lang.bytecode.Verifier;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticRenderer;
import telretra.lang.libc.Stdin;
import telretra.lang.libc.Stdio;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;
import telretra.lang.vm.FrameView;
import telretra.lang.vm.LoadResult;
import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.VmMemory;
import telretra.lang.vm.VmOptions;
import telretra.lang.vm.VmSnapshot;
import telretra.lang.vm.VmStatus;
import telretra.lang.vm.debug.DebugSession;
import telretra.lang.vm.debug.TraceRing;

/**
 * Runs a verified bytecode program on a {@link VirtualMachine} as a bot's execution unit,
 * forwarding its console output and diagnostics to the player's session.
 */
public final class VmExecutionUnit implements ExecutionUnit {

  public static final MessageKey CONSOLE_KEY = new MessageKey("runtime.console");
  public static final MessageKey DIAGNOSTIC_KEY = new MessageKey("runtime.diagnostic");

  /**
   * Unit snapshot format version. Version 2 adds the read-line flag and countdown of a
   * pending action; a version-1 snapshot loads without a line read and with no countdown.
   */
  static final int SNAPSHOT_SCHEMA = 2;

  private final VirtualMachine vm;
  private final BotBindings bindings;
  private final telretra.content.world.PlayerSession session;
  private final DiagnosticRenderer renderer;
  private final @Nullable SourceManager sources;
  private final DebugSession debugger;
  private DebugSession.Mode stepMode = DebugSession.Mode.STEP_INTO;
  private boolean slow;
  private long keyframeMaxBytes;

  /** How many console bytes have already been forwarded to the player. */
  private int consoleForwarded;

  /** How many diagnostics have already been forwarded. */
  private int diagnosticsForwarded;

  /** The action the VM is blocked on, if any. */
  private BotBindings.@Nullable Pending blocked;

  /** Set when an action finished and the VM waits to be resumed. */
  private boolean resumePending;
  private long resumeValue;

  /**
   * Ticks a pending line read may still wait: set to 600 when a read-line suspends and
   * counted down by the action's ticks while the session holds no input; at zero the read
   * is ended.
   */
  private int readTicksLeft;

  /**
   * Baseline for {@link #memoryChangedOutsideFrame}: the data and heap hash, the stack
   * image, and the end of the running frame. The stack is compared from the HIGHER of the
   * old and new frame end.
   */
  private long dataHash;

  private byte[] stackImage;
  private int callersStart;

  /** Why this unit stopped: the diagnostic, the loop's source id and line range, the ticks. */
  public record Overheat(Diagnostic diagnostic, int sourceId, int from, int to, int ticks) {}

  @Nullable private Overheat overheat;

  private boolean inSlice;

  private VmExecutionUnit(VirtualMachine vm, BotBindings bindings,
      telretra.content.world.PlayerSession session, DiagnosticRenderer renderer, @Nullable SourceManager sources) {
    this.vm = vm;
    this.bindings = bindings;
    this.session = session;
    this.renderer = renderer;
    this.sources = sources;
    this.debugger = new DebugSession(vm, sources, new TraceRing(vm.program(), sources, vm));
    // The memory-change baseline starts at the loaded state, so the first slice is compared
    // against it.
    this.dataHash = hashData();
    this.stackImage = copyStack();
    this.callersStart = callersStart();
  }

  /** The result of {@link #load}: a runnable unit, or the problems that refused it. */
  public sealed interface Load {
    record Ready(VmExecutionUnit unit) implements Load {}

    record Refused(List<VerificationProblem> problems) implements Load {
      public Refused {
        problems = List.copyOf(problems);
      }

      public String text() {
        StringBuilder text = new StringBuilder();
        for (VerificationProblem problem : problems) {
          text.append(problem).append('\n');
        }
        return text.toString();
      }
    }
  }

  /** See {@link #load(BytecodeProgram, VmOptions, PlayerSession, DiagnosticRenderer, SourceManager)}. */
  public static Load load(
      BytecodeProgram program,
      VmOptions options,
      telretra.content.world.PlayerSession session,
      DiagnosticRenderer renderer) {
    return load(program, options, session, renderer, null);
  }

  /** Loads {@code program} into a new VM; a program the VM refuses yields {@link Load.Refused}. */
  public static Load load(
      BytecodeProgram program,
      VmOptions options,
      telretra.content.world.PlayerSession session,
      DiagnosticRenderer renderer,
      @Nullable SourceManager sources) {
    BotBindings bindings = new BotBindings();
    // The VM gets this bindings table, and the unit keeps the same bindings object to read pending
    // actions and world effects.
    return switch (VirtualMachine.load(program, bindings.table(), options)) {
      case LoadResult.Loaded loaded ->
          new Load.Ready(new VmExecutionUnit(loaded.vm(), bindings, session, renderer, sources));
      case LoadResult.Refused refused -> new Load.Refused(refused.problems());
    };
  }

  /**
   * Loads {@code program} and restores a unit snapshot onto it; a snapshot that cannot be
   * read yields {@code Refused}.
   */
  public static Load restore(
      BytecodeProgram program,
      VmOptions options,
      telretra.content.world.PlayerSession session,
      DiagnosticRenderer renderer,
      byte[] bytes,
      int remainingTicks) {
    Load load = load(program, options, session, renderer);
    return switch (load) {
      case Load.Ready(var unit) -> unit.restore(bytes, remainingTicks);
      default -> load;
    };
  }

  /**
   * Restores this unit from a snapshot built for this program. A positive
   * {@code remainingTicks} caps the ticks of a restored pending action.
   */
  public Load restore(byte[] bytes, int remainingTicks) {
    try {
      readState(bytes);
    } catch (IOException | IllegalArgumentException e) {
      return new Load.Refused(List.of(new VerificationProblem(-1, -1,
          VerificationRule.UNRESOLVED_SYSCALL, "corrupt unit snapshot: " + e.getMessage())));
    }
    // Only an action still waiting is capped; one already finished only needs its resume. A stored
    // 40 ticks with remainingTicks 15 becomes 15, and a remainingTicks of zero or less keeps the
    // stored ticks.
    if (blocked != null && !resumePending && remainingTicks > 0) {
      blocked = new BotBindings.Pending(blocked.command(),
          Math.min(remainingTicks, blocked.ticks()),
          blocked.onSuccess(), blocked.onFailure(), blocked.readsLine());
    }
    return new Load.Ready(this);
  }

  /**
   * Reports a loop that made no progress for {@code ticks} ticks: records it and sends the
   * diagnostic to the session.
   */
  @Override
  public void overheated(int ticks) {
    checkOwned("overheated");
    List<FrameView> frames = vm.frames();
    int[] loop = loopLines(frames);
    Diagnostic diagnostic =
        Diagnostic.of(
            DiagnosticCode.NO_PROGRESS_LOOP,
            frames.isEmpty() ? Span.NONE : RuntimeCompat.getLast(frames).span(),
            "from",
            loop[1],
            "to",
            loop[2],
            "ticks",
            ticks);
    // The loop's source id is kept here but not placed into the diagnostic's arguments.
    overheat = new Overheat(diagnostic, loop[0], loop[1], loop[2], ticks);
    session.send(DIAGNOSTIC_KEY, Map.of("code", diagnostic.code().id(), "text", renderer.render(diagnostic)));
  }

  /** The last overheat, if any. */
  public @Nullable Overheat overheat() {
    return overheat;
  }

  /**
   * Finds the loop to point at, from the running frame outward: the innermost backward
   * jump around a frame's pc, as {source id, first line, last line}. Without one, the
   * running frame's line is used.
   */
  private int[] loopLines(List<FrameView> frames) {
    BytecodeProgram program = vm.program();
    int[] code = program.code();
    List<BitSet> starts = Verifier.instructionStarts(program);
    // Frames are searched from the running frame outward, so the innermost frame that sits inside
    // a loop wins.
    for (FrameView frame : RuntimeCompat.reversed(frames)) {
      FunctionInfo function = program.function(frame.function());
      BitSet offsets = starts.get(frame.function());
      int first = -1;
      int last = -1;
      for (int offset = offsets.nextSetBit(0); offset >= 0; offset = offsets.nextSetBit(offset + 1)) {
        int at = function.entryPc() + offset;
        Opcode opcode = Opcode.decode(code[at]);
        if (opcode != Opcode.JUMP && opcode != Opcode.JUMP_IF && opcode != Opcode.JUMP_IFNOT) {
          continue;
        }
        // The jump target is the last operand word of the instruction and is an absolute pc, like
        // the frame's pc.
        int target = code[at + opcode.fixedLength() - 1];
        // A jump is taken as a loop only when it branches backward to or before the frame's pc and
        // sits at or after it. Of those, the largest target is the innermost loop.
        if (target <= frame.pc() && frame.pc() <= at && target > first) {
          first = target;
          last = at;
        }
      }
      if (first >= 0) {
        return lines(first, last);
      }
    }
    // With no frames this yields {0, 0, 0}.
    return frames.isEmpty() ? new int[3]
        : lines(RuntimeCompat.getLast(frames).pc(), RuntimeCompat.getLast(frames).pc());
  }

  private int[] lines(int first, int last) {
    TraceRing ring = debugger.ring();
    int sourceId = -1;
    int from = 0;
    int to = 0;
    for (int pc = first; pc <= last; pc++) {
      // Packed as source id above bit 20 and line below; negative when the pc has no line.
      int packed = ring.lineOf(pc);
      // The first pc that has a line fixes the source; pcs of other sources inside the range are
      // skipped.
      if (packed < 0 || (sourceId >= 0 && (packed >>> TraceRing.LINE_BITS) != sourceId)) {
        continue;
      }
      int line = packed & TraceRing.LINE_MASK;
      from = sourceId < 0 ? line : Math.min(from, line);
      to = sourceId < 0 ? line : Math.max(to, line);
      sourceId = packed >>> TraceRing.LINE_BITS;
    }
    return new int[] {Math.max(sourceId, 0), from, to};
  }

  /** Sets the bot's action speed in percent. */
  public void setActionSpeed(int percent) {
    bindings.setActionSpeed(percent);
  }

  public VirtualMachine vm() {
    return vm;
  }

  /** The program's sources, if any. */
  public @Nullable SourceManager sources() {
    return sources;
  }

  /** How diagnostics are rendered into a session. */
  public DiagnosticRenderer renderer() {
    return renderer;
  }

  /** The debug session that runs this unit's VM. */
  public DebugSession debugger() {
    return debugger;
  }

  /** Sets the keyframe size limit handed to the debugger at the start of each slice. */
  public void armKeyframe(long maxBytes) {
    this.keyframeMaxBytes = maxBytes;
  }

  /** Sets the mode of the next one-line step. */
  public void stepMode(DebugSession.Mode mode) {
    this.stepMode = mode;
  }

  /** Toggles slow stepping and returns the new state. */
  public boolean toggleSlow() {
    slow = !slow;
    return slow;
  }

  public boolean slow() {
    return slow;
  }

  /** Whether the program is at a debug stop the kernel must not resume over. */
  @Override
  public boolean debugStopped() {
    return debugger.lastStop() != DebugSession.Stop.NONE;
  }

  /** Steps the debugger back by {@code lines}, with the bindings in replay mode. */
  public boolean rewind(int lines) {
    checkOwned("rewind");
    // Replay mode covers only the step itself and is switched off even if stepping throws.
    bindings.replaying(true);
    try {
      return debugger.stepBack(lines);
    } finally {
      bindings.replaying(false);
    }
  }

  /** Forward half of {@link #rewind}. */
  public boolean forward(int lines) {
    checkOwned("forward");
    bindings.replaying(true);
    try {
      return debugger.stepForward(lines);
    } finally {
      bindings.replaying(false);
    }
  }

  @Override
  public ExecutionStatus run(long cycleBudget, ExecutionContext context) {
    return guarded(cycleBudget, context, false);
  }

  @Override
  public ExecutionStatus step(long cycleBudget, ExecutionContext context) {
    return guarded(cycleBudget, context, true);
  }

  private ExecutionStatus guarded(long cycleBudget, ExecutionContext context, boolean oneLine) {
    // Slices never nest.
    if (inSlice) {
      throw new IllegalStateException("unit is already running a slice");
    }
    inSlice = true;
    try {
      return slice(cycleBudget, context, oneLine);
    } finally {
      inSlice = false;
      // Bindings end their slice even when the slice throws, and inSlice is cleared first, so the
      // unit is never left marked as running.
      bindings.endSlice();
    }
  }

  private ExecutionStatus slice(
      long cycleBudget, ExecutionContext context, boolean oneLine) {
    // A one-line step uses the requested mode once, then falls back to STEP_INTO.
    DebugSession.Mode mode = DebugSession.Mode.CONTINUE;
    if (oneLine) {
      // Slow stepping overrides the requested mode, and the request is reset to STEP_INTO either
      // way.
      mode = slow ? DebugSession.Mode.SLOW : stepMode;
      this.stepMode = DebugSession.Mode.STEP_INTO;
    }
    // Still blocked? Re-yield the same action; nothing to run yet this tick.
    BotBindings.Pending restored = blocked;
    if (restored != null && !resumePending) {
      // The re-yielded command always names the current self as its actor, whatever actor it was
      // stored with. No cycles are used.
      WorldCommand command = withActor(restored.command(), context.self().id());
      blocked = new BotBindings.Pending(
          command, restored.ticks(), restored.onSuccess(), restored.onFailure(), restored.readsLine());
      return new ExecutionStatus.Blocked(0L, command, restored.ticks());
    }
    if (resumePending) {
      // Resuming has to come before beginSlice and the debugger run, so the action's result is
      // visible to the code that runs next.
      vm.resume(resumeValue);
      resumePending = false;
      blocked = null;
    }
    bindings.beginSlice(context);
    long before = vm.cycles();

    // A VM suspended on a call retries it.
    if (vm.status() == VmStatus.SUSPENDED) {
      vm.retry();
    }
    debugger.beginSlice(keyframeMaxBytes);
    VmStatus status =
        debugger.run(cycleBudget, mode);

    // Used cycles are counted from after the resume, across the retry and the debugger run.
    long used = vm.cycles() - before;
    // A halted or faulted run forwards all console bytes, even an unfinished UTF-8 tail.
    boolean wroteConsole =
        forwardConsole(status == VmStatus.HALTED || status == VmStatus.FAULTED);
    forwardDiagnostics();
    // Progress: a world effect, console output, or memory changed outside the running frame.
    boolean progressed =
        bindings.worldEffect() || wroteConsole || memoryChangedOutsideFrame();
    return switch (status) {
      case RUNNING -> new ExecutionStatus.Running(used, progressed);
      case SUSPENDED -> {
        BotBindings.Pending pending =
            bindings
                .pending()
                .orElseGet(() -> BotBindings.Pending.read(context.self().id())); // no action: a line read
        blocked = pending;
        if (pending.readsLine()) {
          // Every new read suspension restarts the full wait.
          readTicksLeft = BotBindings.READ_TIMEOUT_TICKS;
        }
        yield new ExecutionStatus.Blocked(used, pending.command(), pending.ticks());
      }
      case HALTED -> new ExecutionStatus.Halted(used, vm.exitCode());
      case FAULTED -> {
        Diagnostic fault = vm.fault();
        yield new ExecutionStatus.Faulted(used, fault == null ? "E4118" : fault.code().id());
      }
    };
  }

  /**
   * Completes the pending action. A pending line read completes once a line arrives or its
   * wait has run out; otherwise it stays blocked.
   */
  @Override
  public void complete(ExecutionUnit.ActionResult result) {
    checkOwned("complete");
    BotBindings.Pending pending = blocked;
    if (pending == null) {
      throw new IllegalStateException("No blocking action to complete");
    }
    if (pending.readsLine()) {
      Optional<String> line = session.readLine();
      if (line.isPresent()) {
        // A line reaching the VM feeds stdin and completes the read.
        Stdin.deliver(vm, line.get());
      } else {
        // No line: the wait counts down only while the session holds no input.
        if (!session.holdsInput()) {
          // The wait shrinks by the action's ticks per completion. With ticks 20 and a full wait
          // of 600, thirty completions without input end the read.
          readTicksLeft -= pending.ticks();
        }
        if (readTicksLeft > 0) {
          return;
        }
        Stdin.endRead(vm);
      }
      // A finished line read does not set resumePending. The VM stays suspended, and the next
      // slice retries the call, which then sees the delivered line or the end of input.
      blocked = null;
      return;
    }
    // The blocked action stays set until the next slice resumes the VM with this value; while
    // resumePending is set, a slice does not re-yield it.
    resumeValue = result.succeeded() ? pending.onSuccess() : pending.onFailure();
    resumePending = true;
  }

  /** Whether the unit is blocked on a line read. */
  @Override
  public boolean awaitingInput() {
    return blocked != null && blocked.readsLine();
  }

  @Override
  public long peakMemoryBytes() {
    return vm.peakMemoryBytes();
  }

  @Override
  public long cycles() {
    return vm.cycles();
  }

  /** The console text already forwarded to the player's session. */
  @Override
  public String forwardedConsole() {
    byte[] console = vm.consoleBytes();
    // The cursor is clamped, so a cursor past a shorter console cannot make the String constructor
    // throw.
    return new String(
        console, 0, RuntimeCompat.clamp(consoleForwarded, 0, console.length), StandardCharsets.UTF_8);
  }

  /**
   * The whole runtime image: VM snapshot, forwarding cursors and pending action. Not
   * allowed while a slice runs.
   */
  public byte[] snapshot() {
    checkOwned("snapshot");
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(buffer)) {
      // Field order here must match readState exactly; no field carries a tag.
      out.writeInt(SNAPSHOT_SCHEMA);
      byte[] vmBytes = vm.snapshot().bytes();
      out.writeInt(vmBytes.length);
      out.write(vmBytes);
      out.writeInt(consoleForwarded);
      out.writeInt(diagnosticsForwarded);
      out.writeBoolean(resumePending);
      out.writeLong(resumeValue);
      out.writeBoolean(blocked != null);
      if (blocked != null) {
        writeCommand(out, blocked.command());
        out.writeInt(blocked.ticks());
        out.writeLong(blocked.onSuccess());
        out.writeLong(blocked.onFailure());
        out.writeBoolean(blocked.readsLine());
        // The read wait is written only with a pending action and is read back only then.
        out.writeInt(readTicksLeft);
      }
    } catch (IOException e) {
      throw new UncheckedIOException("In-memory snapshot cannot fail", e);
    }
    return buffer.toByteArray();
  }

  private void readState(byte[] bytes) throws IOException {
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
      int schema = in.readInt();
      // Schema 0, negative schemas and schemas newer than this code are refused.
      if (schema < 1 || schema > SNAPSHOT_SCHEMA) {
        throw new IOException("unsupported unit snapshot schema " + schema);
      }
      // The VM image cannot be longer than the bytes that remain, so a corrupt length
      // fails before allocating.
      int length = in.readInt();
      if (length < 0 || length > in.available()) {
        throw new IOException("VM snapshot length " + length + " exceeds the unit snapshot");
      }
      byte[] vmBytes = new byte[length];
      in.readFully(vmBytes);
      // The VM is restored before the cursors are read, and the memory baseline is only rebuilt
      // once the VM holds the restored state.
      vm.restore(new VmSnapshot(vmBytes));
      consoleForwarded = in.readInt();
      diagnosticsForwarded = in.readInt();
      resumePending = in.readBoolean();
      resumeValue = in.readLong();
      if (in.readBoolean()) {
        WorldCommand command = readCommand(in);
        int ticks = in.readInt();
        long onSuccess = in.readLong();
        long onFailure = in.readLong();
        // Version 1 has no flag, and the short-circuit keeps a flag byte from being read.
        boolean readsLine = schema >= 2 && in.readBoolean();
        // Clamped to the wait a live read is given.
        readTicksLeft = schema >= 2 ? Math.min(in.readInt(), BotBindings.READ_TIMEOUT_TICKS) : 0;
        blocked = new BotBindings.Pending(command, ticks, onSuccess, onFailure, readsLine);
      }
      // Rebuild the memory-change baseline over the restored state.
      dataHash = hashData();
      stackImage = copyStack();
      callersStart = callersStart();
    }
  }

  private void checkOwned(String what) {
    // Snapshot, rewind, completion and overheat reports are refused during a slice, because they
    // would change state the running slice is using.
    if (inSlice) {
      throw new IllegalStateException(what + "() while the unit is running a slice");
    }
  }

  /**
   * Writes a bot action as its kind byte, actor and fields; any other command is not a
   * bot action and is refused.
   */
  static void writeCommand(DataOutputStream out, WorldCommand command) throws IOException {
    switch (command) {
      case WorldCommand.MoveEntity move -> {
        // The kind bytes must stay in step with readCommand; changing one breaks every stored
        // snapshot.
        out.writeByte(0);
        out.writeLong(move.actor());
        writePos(out, move.destination());
      }
      case WorldCommand.TurnEntity turn -> {
        out.writeByte(1);
        out.writeLong(turn.actor());
        out.writeInt(turn.facing().value());
      }
      case WorldCommand.SetBlock set -> {
        out.writeByte(2);
        out.writeLong(set.actor());
        writePos(out, set.pos());
        // The block state is stored as its toString text and read back with BlockState.of, so
        // those two must round-trip.
        out.writeUTF(set.state().toString());
      }
      case WorldCommand.Wait wait -> {
        out.writeByte(3);
        out.writeLong(wait.actor());
      }
      case WorldCommand.DigBlock dig -> {
        out.writeByte(4);
        out.writeLong(dig.actor());
        writePos(out, dig.pos());
        writeStack(out, dig.drop());
      }
      case WorldCommand.PlaceBlock place -> {
        out.writeByte(5);
        out.writeLong(place.actor());
        writePos(out, place.pos());
        writeStack(out, place.item());
      }
      case WorldCommand.UseItem use -> {
        out.writeByte(6);
        out.writeLong(use.actor());
        writePos(out, use.pos());
        writeStack(out, use.item());
      }
      case WorldCommand.StoreItem store -> {
        out.writeByte(7);
        out.writeLong(store.actor());
        writePos(out, store.pos());
        writeStack(out, store.stack());
      }
      case WorldCommand.WithdrawItem withdraw -> {
        out.writeByte(8);
        out.writeLong(withdraw.actor());
        writePos(out, withdraw.pos());
        writeStack(out, withdraw.stack());
      }
      // A snapshot taken while blocked on any other command throws here.
      default -> throw new IllegalStateException("not a bot action");
    }
  }

  static WorldCommand readCommand(DataInputStream in) throws IOException {
    // The kind byte is read signed; any byte outside 0 to 8, including negative ones, is refused
    // as unknown.
    int kind = in.readByte();
    long actor = in.readLong();
    return switch (kind) {
      case 0 -> new WorldCommand.MoveEntity(actor, readPos(in));
      case 1 -> new WorldCommand.TurnEntity(actor, Direction.fromValue(in.readInt()));
      case 2 -> new WorldCommand.SetBlock(actor, readPos(in), BlockState.of(in.readUTF()));
      case 3 -> new WorldCommand.Wait(actor);
      case 4 -> new WorldCommand.DigBlock(actor, readPos(in), readStack(in));
      case 5 -> new WorldCommand.PlaceBlock(actor, readPos(in), readStack(in));
      case 6 -> new WorldCommand.UseItem(actor, readPos(in), readStack(in));
      case 7 -> new WorldCommand.StoreItem(actor, readPos(in), readStack(in));
      case 8 -> new WorldCommand.WithdrawItem(actor, readPos(in), readStack(in));
      default -> throw new IOException("unknown command kind " + kind);
    };
  }

  /** Returns the bot action with {@code actor} as its actor; other commands stay as they are. */
  private static WorldCommand withActor(WorldCommand command, long actor) {
    return switch (command) {
      case WorldCommand.MoveEntity move -> new WorldCommand.MoveEntity(actor, move.destination());
      case WorldCommand.TurnEntity turn -> new WorldCommand.TurnEntity(actor, turn.facing());
      case WorldCommand.SetBlock set -> new WorldCommand.SetBlock(actor, set.pos(), set.state());
      case WorldCommand.Wait wait -> new WorldCommand.Wait(actor);
      case WorldCommand.DigBlock dig -> new WorldCommand.DigBlock(actor, dig.pos(), dig.drop());
      case WorldCommand.PlaceBlock place -> new WorldCommand.PlaceBlock(actor, place.pos(), place.item());
      case WorldCommand.UseItem use -> new WorldCommand.UseItem(actor, use.pos(), use.item());
      case WorldCommand.StoreItem store -> new WorldCommand.StoreItem(actor, store.pos(), store.stack());
      case WorldCommand.WithdrawItem withdraw ->
          new WorldCommand.WithdrawItem(actor, withdraw.pos(), withdraw.stack());
      default -> command; // not a bot action — nothing to stamp
    };
  }

  private static void writeStack(DataOutputStream out, ItemStack stack) throws IOException {
    // writeUTF throws when the encoded id exceeds 65535 bytes.
    out.writeUTF(stack.item().toString());
    out.writeInt(stack.count());
  }

  private static ItemStack readStack(DataInputStream in) throws IOException {
    ContentId item = ContentId.parse(in.readUTF());
    int count = in.readInt();
    // A count of zero restores the empty stack, whatever item id was stored.
    return count == 0 ? ItemStack.EMPTY : new ItemStack(item, count);
  }

  private static void writePos(DataOutputStream out, BlockPos pos) throws IOException {
    out.writeInt(pos.x());
    out.writeInt(pos.y());
    out.writeInt(pos.z());
  }

  private static BlockPos readPos(DataInputStream in) throws IOException {
    return new BlockPos(in.readInt(), in.readInt(), in.readInt());
  }

  /**
   * Forwards new console bytes to the player's session, split into stdout and stderr
   * events by the libc's stderr ranges. A non-terminal slice stops at the last complete
   * UTF-8 sequence. Returns whether the console had grown.
   */
  private boolean forwardConsole(boolean terminal) {
    byte[] console = vm.consoleBytes();
    // A console shorter than the cursor also returns here, leaving the cursor unchanged.
    if (console.length <= consoleForwarded) {
      return false;
    }
    // When only an unfinished tail is new, limit equals consoleForwarded and nothing is sent, yet
    // true is still returned, so a partial UTF-8 write counts as progress.
    int limit = terminal ? console.length : completeUtf8End(console, consoleForwarded, console.length);
    int[] ranges = Stdio.stderrRanges(vm.hostState("libc.stderr"));
    List<Integer> kept = new ArrayList<>();
    int at = consoleForwarded;
    // Ranges come in start/end pairs; an odd trailing entry is ignored. With consoleForwarded 10,
    // limit 30 and ranges {15, 20, 28, 40}, this sends stdout 10-15, stderr 15-20, stdout 20-28
    // and stderr 28-30, and keeps {30, 40}.
    for (int i = 0; i + 1 < ranges.length; i += 2) {
      if (ranges[i + 1] > limit) {
        // Keep the part of a range not forwarded yet for the next slice.
        kept.add(Math.max(ranges[i], limit));
        kept.add(ranges[i + 1]);
      }
      int start = Math.max(ranges[i], at);
      int end = Math.min(ranges[i + 1], limit);
      if (end > start) {
        sendConsole(console, at, start, "stdout");
        sendConsole(console, start, end, "stderr");
        at = end;
      }
    }
    sendConsole(console, at, limit, "stdout");
    consoleForwarded = limit;
    // Ranges that end at or below the limit are dropped from the host state, so it only ever lists
    // stderr bytes not forwarded yet.
    if (ranges.length > 0) {
      vm.hostState(
          "libc.stderr",
          Stdio.encodeStderrRanges(kept.stream().mapToInt(Integer::intValue).toArray()));
    }
    return true;
  }

  /**
   * The end of the complete UTF-8 sequences in {@code bytes[from, to)}: an unfinished
   * trailing sequence is held back. Malformed but complete sequences pass through.
   */
  static int completeUtf8End(byte[] bytes, int from, int to) {
    int lead = to - 1;
    int back = 0;
    // At most three continuation bytes are skipped, since no UTF-8 sequence has more than three
    // after its lead.
    while (lead >= from && back < 3 && (bytes[lead] & 0xC0) == 0x80) {
      lead--;
      back++;
    }
    if (lead < from) {
      return to; // all continuation bytes: malformed input, forward as-is
    }
    int first = bytes[lead] & 0xFF;
    int expected = first >= 0xF0 ? 4 : first >= 0xE0 ? 3 : first >= 0xC0 ? 2 : 1;
    // Each trailing continuation byte is counted back to its lead byte, and the tail is held back
    // when the lead promises more bytes than remain. For a buffer ending in E2 82, lead is the E2
    // with two bytes left against three expected, so the result is the E2's index and both bytes
    // wait for the next slice. An ASCII last byte gives expected 1 and returns to.
    return to - lead < expected ? lead : to;
  }

  private void sendConsole(byte[] console, int from, int to, String stream) {
    if (to > from) {
      String text = new String(console, from, to - from, java.nio.charset.StandardCharsets.UTF_8);
      session.send(CONSOLE_KEY, Map.of("text", text, "stream", stream));
    }
  }

  /**
   * Forwards diagnostics this unit has raised, once each, in arrival order.
   */
  private void forwardDiagnostics() {
    List<Diagnostic> diagnostics = vm.diagnostics();
    while (diagnosticsForwarded < diagnostics.size()) {
      Diagnostic diagnostic = diagnostics.get(diagnosticsForwarded);
      session.send(DIAGNOSTIC_KEY, Map.of("code", diagnostic.code().id(), "text", renderer.render(diagnostic)));
      diagnosticsForwarded++;
    }
  }

  /**
   * Whether this slice changed the data and heap region or the stack past the running
   * frame; moves the baseline to the current state.
   */
  private boolean memoryChangedOutsideFrame() {
    VmMemory memory = vm.memory();
    long hash = hashData();
    byte[] stack = copyStack();
    int now = callersStart();
    // The offset is relative to the stack start. With stackStart 4096, an old frame end of 5000
    // and a new one of 5200, only stack bytes from offset 1104 are compared, so neither the old
    // nor the new running frame counts as progress. With no frame running, the end is the memory
    // size and only the data hash decides.
    int from = Math.max(now, callersStart) - memory.stackStart();
    // A stack image whose length changed never compares equal, so a resized memory counts as a
    // change.
    boolean changed = hash != dataHash
        || !Arrays.equals(stack, from, stack.length, stackImage, from, stackImage.length);
    dataHash = hash;
    stackImage = stack;
    callersStart = now;
    return changed;
  }

  /** Hash of the data and heap region. */
  private long hashData() {
    VmMemory memory = vm.memory();
    return java.util.Arrays.hashCode(memory.copyOut(memory.dataStart(), memory.heapEnd() - memory.dataStart()));
  }

  /** Copy of memory from the stack start to the end. */
  private byte[] copyStack() {
    VmMemory memory = vm.memory();
    return memory.copyOut(memory.stackStart(), memory.size() - memory.stackStart());
  }

  /**
   * The end of the running frame, clamped to the stack region; the memory size when no
   * frame runs.
   */
  private int callersStart() {
    VmMemory memory = vm.memory();
    List<FrameView> frames = vm.frames();
    if (frames.isEmpty()) {
      return memory.size();
    }
    // The running frame is the last one.
    FrameView top = RuntimeCompat.getLast(frames);
    // The frame end is framePointer plus the function's frame size, kept within [stackStart,
    // size]. With framePointer 8000 and frameBytes 64 this gives 8064.
    int frameBytes = vm.program().function(top.function()).frameBytes();
    return (int)
        Math.max(
            memory.stackStart(), Math.min(memory.size(), top.framePointer() + frameBytes));
  }

}
