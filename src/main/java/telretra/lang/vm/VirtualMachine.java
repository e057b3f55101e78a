/*
 * Runs a verified bytecode program as a register machine. load checks the program, its syscalls
 * and its static data; the constructor caches each function's entry pc, register count, parameter
 * count and stack footprint in plain arrays. run decodes instructions in one switch, hands rarer
 * opcodes to executeSlow and sends syscalls through the single reusable Invocation context. Calls
 * and returns share one long register array whose windows overlap, plus an int array of five-word
 * frame records, each holding the caller's resume state. run copies hot fields into locals and
 * writes them back when it stops, syncing them before any syscall because the context and
 * diagnostic helpers read the fields; snapshot writes every field in a fixed order that restore
 * reads, validates and commits only when all checks pass.
 */
package telretra.lang.vm;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.FunctionAddress;
import telretra.lang.bytecode.FunctionInfo;
import telretra.lang.bytecode.Opcode;
import telretra.lang.bytecode.RegisterDebugInfo;
import telretra.lang.bytecode.Serializer;
import telretra.lang.bytecode.VerificationProblem;
import telretra.lang.bytecode.VerificationRule;
import telretra.lang.bytecode.Verifier;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticNote;
import telretra.lang.source.Span;

/**
 * Executes one verified {@link BytecodeProgram}.
 *
 * <p>The interpreter is a switch over an {@code int[]} code array. Registers are a flat
 * {@code long[]} shared by every frame: a frame owns {@code [registerBase,
 * registerBase+registerCount)}, slot i of a callee receives argument i, and the callee's registers
 * from {@code parameterCount} on are zeroed on entry so values cannot leak between calls. {@link
 * #run} consumes a cycle budget and returns, so a host can run a program in slices.
 *
 * <p>Runtime errors stop the VM with a {@link Diagnostic}; pedagogical mode also warns about
 * overflows and leaks. {@link #invoke} runs one function on a VM fresh from load and reports its
 * return value. {@link #snapshot()}/{@link #restore(VmSnapshot)} capture and replace the whole
 * state, and {@link #fork()} is a new VM over the same program, table and options restored from a
 * snapshot of this one.
 *
 * <p>A syscall either completes inside the dispatch loop or {@link SyscallContext#suspend()
 * suspends} the VM before any side effect; the host then continues it with {@link #resume} or
 * {@link #retry()}.
 *
 * <p>This class is not safe for concurrent use.
 */
public final class VirtualMachine {
  /** Frame record words: function + return pc + caller base + destination + frame pointer. */
  private static final int FRAME_WORDS = 5;

  /**
   * Word offsets inside one frame record; record i starts at i * FRAME_WORDS. A record stores the
   * caller's resume state (return pc, caller register base, destination register), so a frame's
   * own pc and base are found in the record above it, or in the live pc and frameBase for the top
   * frame.
   */
  private static final int FRAME_FUNCTION = 0;
  private static final int FRAME_RETURN_PC = 1;
  private static final int FRAME_CALLER_BASE = 2;
  private static final int FRAME_DESTINATION = 3;
  private static final int FRAME_POINTER = 4;

  /**
   * Initial register stack; it doubles per overflow, so programs that use little never pay for the
   * configured maximum, and at the limit the VM faults with a STACK_OVERFLOW naming the register
   * budget.
   */
  private static final int INITIAL_REGISTERS = 256;

  /** Frames are only faulted for exceeding the configured depth; storage grows on demand. */
  private static final int INITIAL_FRAMES = 64;

  /** Instruction length of a call and of a syscall. */
  private static final int CALL_LENGTH = 4;

  /** Most leak notes reported inline; beyond it the summary names only the count. */
  private static final int MAX_LEAK_NOTES = 16;

  // Exactly representable powers of two, the bounds that make a float-to-integer conversion valid.
  private static final double TWO_POW_31 = 0x1p31; // 2147483648
  /**
   * The 31- and 63-bit bounds serve the signed conversions, the 32- and 64-bit bounds the unsigned
   * ones.
   */
  private static final double TWO_POW_32 = 0x1p32; // 4294967296
  private static final double TWO_POW_63 = 0x1p63;
  private static final double TWO_POW_64 = 0x1p64;

  /** Host-state key storing the invoked function, the heap watermark and the returned value. */
  public static final String INVOKE_KEY = "vm.invoke";

  /** INVOKE_KEY value layout before the return: the function index + the heap watermark. */
  private static final int CALL_BYTES = 12;

  /** Prefix of generated function names, which players cannot invoke. */
  public static final String RESERVED_PREFIX = "__telretra_";

  /**
   * The program whose code array and function table give meaning to every pc, function index and
   * register count stored in frame records.
   */
  private final BytecodeProgram program;
  private final VmOptions options;
  private final SyscallTable table;
  /**
   * Resolved syscall bindings, indexed by the first operand of a SYSCALL instruction; the
   * constructor rejects any null entry.
   */
  private final SyscallTable.SyscallBinding[] bindings;

  /** Code and per-function geometry cached out of the program for the hot loop. */
  private final int[] code;

  /**
   * Entry pc and register count per function index, copied so the call path avoids list lookups.
   */
  private final int[] functionEntry;
  private final int[] functionRegisters;

  /** Length of the largest register window, the bound for a restored return destination. */
  private final int widestRegisterWindow;

  /**
   * Parameters are the leading registers of a callee's window; a call zeroes only the registers
   * after them.
   */
  private final int[] functionParameters;

  /** Bytes each function's frame takes on the stack. */
  private final int[] functionFrameSize;

  /**
   * Linear memory holding static data, heap and a stack that grows down from memory.size() toward
   * stackStart(); every load and store is checked by it before the address is cast to int.
   */
  private final VmMemory memory;
  private final boolean pedagogical;
  /**
   * Register cap in slots: registerFileBytes / 8 because each register is one long, so 65,536
   * bytes allow 8,192 registers.
   */
  private final int maxRegisters;
  /**
   * SHA-256 of the serialized program and the options' string form; written at the start of each
   * snapshot and compared on restore.
   */
  private final byte[] identity;

  /** The one reusable dispatch; a field so calls never allocate. */
  private final Invocation invocation = new Invocation();

  // Live execution state, mirrored into snapshots.
  private long[] registers;
  /**
   * Frame records, bottom frame first, frameCount of them live. Entries past frameCount are left
   * in place, which lets RET read the record it just popped.
   */
  private int[] frames;
  private int frameCount;
  /**
   * Index of the next instruction; after a fault or a suspension it stays on the faulting or
   * suspended instruction.
   */
  private int pc;
  /**
   * Start of the top frame's register window; register operand r of an instruction means
   * registers[frameBase + r].
   */
  private int frameBase;
  /**
   * Lowest byte of the live stack: the top frame's frame pointer, or memory.size() with no frames.
   */
  private int stackPointer;
  /**
   * Deepest stack use in bytes so far, measured from memory.size() down to the lowest frame
   * pointer.
   */
  private long peakStackBytes;
  /**
   * Cycles consumed; a call charges two, a syscall its descriptor cost plus whatever it charged.
   */
  private long cycles;
  private VmStatus status = VmStatus.RUNNING;
  /**
   * Set by a return from the bottom frame or by a syscall halt; exitCode() reads it only once
   * HALTED.
   */
  private int exitCode;
  /**
   * The diagnostic that stopped the VM; fail also appends it to diagnostics.
   */
  private @Nullable Diagnostic fault;
  private final List<Diagnostic> diagnostics = new ArrayList<>();
  /**
   * Pcs that already produced an overflow or conversion warning; both kinds share the set.
   */
  private final BitSet warnedPcs = new BitSet();

  /**
   * Generator state, seeded from the options and advanced by nextRandom; it is snapshotted, so a
   * restored VM draws the same sequence.
   */
  private long randomState;
  /**
   * Console buffer; only the first consoleLength bytes are output, the rest is spare capacity.
   */
  private byte[] consoleBytes = new byte[256];
  private int consoleLength;
  /**
   * Host-owned byte records by key, INVOKE_KEY included; insertion order is kept so snapshots
   * write entries in a stable order.
   */
  private final Map<String, byte[]> hostState = new LinkedHashMap<>();
  /**
   * Destination register of a suspended syscall, or -1 when nothing is pending.
   */
  private int pendingDestination = -1;

  /**
   * Caller register the last RET wrote, or -1; the trace needs it because RET's own operand is the
   * source, not the destination.
   */
  private int lastReturnDestination = -1;
  private @Nullable ExecutionTrace trace;
  /**
   * Instruction-start bit sets per function, computed lazily and only needed to validate a
   * restore.
   */
  private @Nullable List<BitSet> instructionStarts;

  /**
   * Builds a machine from a program load has accepted: caches geometry, creates memory, seeds the
   * generator and enters the entry function at the bottom of an empty stack. A null binding throws
   * instead.
   */
  private VirtualMachine(
      BytecodeProgram program,
      SyscallTable table,
      VmOptions options,
      List<SyscallTable.@Nullable SyscallBinding> resolved) {
    this.program = program;
    this.options = options;
    this.table = table;
    this.pedagogical = options.pedagogicalMode();
    this.maxRegisters = options.registerFileBytes() / 8;
    this.bindings = new SyscallTable.SyscallBinding[resolved.size()];
    for (int index = 0; index < resolved.size(); index++) {
      SyscallTable.SyscallBinding binding = resolved.get(index);
      if (binding == null) {
        throw new IllegalArgumentException("Unresolved syscall " + index);
      }
      this.bindings[index] = binding;
    }
    this.code = program.code();
    List<FunctionInfo> functions = program.functions();
    this.functionEntry = new int[functions.size()];
    this.functionRegisters = new int[functions.size()];
    this.functionParameters = new int[functions.size()];
    this.functionFrameSize = new int[functions.size()];
    for (int index = 0; index < functions.size(); index++) {
      FunctionInfo function = functions.get(index);
      functionEntry[index] = function.entryPc();
      functionRegisters[index] = function.registerCount();
      functionParameters[index] = function.parameterCount();
      // Stack arithmetic uses the footprint VmMemory computes from frameBytes, the same size
      // memory.enterFrame and leaveFrame receive.
      functionFrameSize[index] = VmMemory.frameFootprint(function.frameBytes());
    }
    // The widest window bounds a restored lastReturnDestination, since a RET may write into any
    // caller's window.
    int widest = 0;
    for (int count : functionRegisters) {
      widest = Math.max(widest, count);
    }
    this.widestRegisterWindow = widest;
    this.memory = VmMemory.create(program, options);
    this.identity = identity(program, options);
    // At least the entry function's window, so the entry frame never needs to grow the array.
    this.registers =
        new long[Math.max(INITIAL_REGISTERS, functionRegisters[program.entryFunction()])];
    this.frames = new int[INITIAL_FRAMES * FRAME_WORDS];
    this.randomState = options.seed();
    // If the entry frame does not fit, construction ends with the VM already FAULTED and no frame
    // pushed.
    enterBottomFrame(program.entryFunction());
  }

  /**
   * Enters the entry or invoked function at the bottom of a fresh stack. A function whose frame
   * cannot fit even an empty stack faults like any other exhausted limit instead of throwing.
   */
  private void enterBottomFrame(int function) {
    // The stack starts empty at the top of memory and grows downward.
    stackPointer = memory.size();
    pc = functionEntry[function];
    frameBase = 0;
    // Example: memory.size() 65,536 and a footprint of 32 give frame pointer 65,504; a pointer
    // below stackStart() faults at depth 0.
    int framePointer = stackPointer - functionFrameSize[function];
    if (framePointer < memory.stackStart()) {
      fail(stackOverflow(pc, function, 0, "bytes"));
      return;
    }
    stackPointer = framePointer;
    peakStackBytes = (long) memory.size() - framePointer;
    // Return pc -1, caller base 0 and destination -1 mark the absence of a caller;
    // validateControlState demands exactly these for frame 0.
    pushFrame(function, -1, 0, -1, framePointer);
    // Registers the frame with memory; RET makes the matching leaveFrame call.
    memory.enterFrame(framePointer, functionFrameSize[function], function);
  }

  /**
   * Verifies the program, resolves its syscalls against {@code table}, checks that the static data
   * fits before the stack, and returns a machine — unless anything fails, which is a refusal with
   * every problem found.
   */
  public static LoadResult load(BytecodeProgram program, SyscallTable table, VmOptions options) {
    // The same list is passed to table.resolve, so syscall problems join the verifier's instead of
    // stopping early.
    List<VerificationProblem> problems = new ArrayList<>(Verifier.verify(program));
    List<SyscallTable.@Nullable SyscallBinding> resolved = table.resolve(program.syscalls(), problems);
    long staticBytes = VmMemory.staticBytes(program);
    // Long arithmetic keeps large option values from wrapping; one page is held back besides the
    // stack. Example: memoryBytes 1,048,576 and stackBytes 65,536 leave 983,040 bytes minus one
    // page for static data.
    long available = (long) options.memoryBytes() - options.stackBytes() - VmMemory.PAGE_SIZE;
    if (staticBytes > available) {
      problems.add(
          new VerificationProblem(
              -1,
              -1,
              VerificationRule.STATIC_DATA_TOO_LARGE,
              staticBytes
                  + " bytes of static data exceed the "
                  + available
                  + " bytes available before the stack"));
    }
    // A machine is constructed only from an empty problem list.
    if (!problems.isEmpty()) {
      return new LoadResult.Refused(problems);
    }
    return new LoadResult.Loaded(new VirtualMachine(program, table, options, resolved));
  }

  /**
   * The identity binding snapshots: program bytes and options, so a snapshot can never restore
   * into a machine built from others.
   */
  private static byte[] identity(BytecodeProgram program, VmOptions options) {
    // Options enter the hash through toString(), so two option objects match only if their string
    // forms are identical.
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(Serializer.toBytes(program));
      digest.update(options.toString().getBytes(StandardCharsets.UTF_8));
      return digest.digest();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 is mandatory on every JVM", e);
    }
  }

  /**
   * Calls {@code function} on a VM fresh from load: enters a new bottom frame at it with {@code
   * arguments} in its first registers and runs for at most {@code cycleBudget} cycles. When the
   * budget runs out the status stays {@link VmStatus#RUNNING} and {@link #run} continues the call.
   */
  public InvokeResult invoke(String function, long cycleBudget, long... arguments) {
    // Freshness is required because invoke discards the entry frame without running it.
    requireFresh("invoke");
    if (cycleBudget < 0) {
      throw new IllegalArgumentException("Negative cycle budget " + cycleBudget);
    }
    // A missing name and a reserved one give the same error.
    FunctionInfo info = program.findFunction(function);
    if (info == null || function.startsWith(RESERVED_PREFIX)) {
      throw new IllegalArgumentException("No player function " + function);
    }
    if (arguments.length != info.parameterCount()) {
      throw new IllegalArgumentException(
          function
              + " takes "
              + info.parameterCount()
              + " arguments, not "
              + arguments.length);
    }
    // Maps the entry pc back to the function index used by the frame records and cached arrays.
    int target = program.functionAt(info.entryPc());
    // Entry key: the function + the heap watermark, so the result reports what this call
    // allocated.
    hostState.put(
        INVOKE_KEY,
        ByteBuffer.allocate(CALL_BYTES)
            .putInt(target)
            .putLong(memory.peakHeapBytes())
            .array());
    // Drop the entry frame so the invoked function becomes the bottom frame.
    frameCount = 0;
    // enterBottomFrame may fault if the frame does not fit; the INVOKE_KEY record is already
    // stored, so invokeResult still reports that fault.
    enterBottomFrame(target);
    if (status == VmStatus.RUNNING) {
      // Arguments go to registers 0 upward, so the window must exist first; a 300-register target
      // on a 256-slot array grows it to 512, capped at maxRegisters.
      if (functionRegisters[target] > registers.length) {
        growRegisters(functionRegisters[target]);
      }
      // Argument i lands in register i, as a call passes parameter i.
      System.arraycopy(arguments, 0, registers, 0, arguments.length);
      // A zero budget leaves the call entered but unexecuted and RUNNING.
      run(cycleBudget);
    }
    return invokeResult();
  }

  /** Reconstructs the status of the invocation currently in progress. */
  public InvokeResult invokeResult() {
    // The record is 12 bytes while the call runs and 20 once the bottom frame has returned a
    // value.
    byte[] call = hostState.get(INVOKE_KEY);
    if (call == null) {
      throw new IllegalStateException("The VM was not entered through invoke");
    }
    Diagnostic faultNow = fault;
    // A fault takes precedence over every other status.
    if (status == VmStatus.FAULTED && faultNow != null) {
      return new InvokeResult.Faulted(faultNow);
    }
    // HALTED alone is not enough: a syscall halt stops the VM without recordReturn, so the record
    // stays 12 bytes and the result is Stopped(HALTED).
    if (status != VmStatus.HALTED || call.length != CALL_BYTES + Long.BYTES) {
      return new InvokeResult.Stopped(status);
    }
    // Layout: function index at offset 0, heap watermark at 4, return value at 12. Example:
    // watermark 1,024 and current peak 1,536 report 512 bytes allocated by the call.
    ByteBuffer entry = ByteBuffer.wrap(call);
    return new InvokeResult.Returned(
        entry.getLong(CALL_BYTES),
        peakStackBytes,
        memory.peakHeapBytes() - entry.getLong(Integer.BYTES));
  }

  /**
   * Copies {@code bytes} into a fresh runtime heap cell for {@link #invoke} to pass by pointer.
   * Returns the address, or {@code 0} when nothing could be allocated.
   */
  public long allocateArgument(byte[] bytes) {
    // Runs before invoke records its heap watermark, so argument cells are excluded from the heap
    // growth the result reports.
    requireFresh("allocate an argument");
    // 0 means no cell; nothing is copied or marked then.
    long address = memory.allocateRuntimeCell(bytes.length);
    if (address != 0) {
      memory.copyIn((int) address, bytes, 0, bytes.length);
      // Marks the copied bytes as written in memory's own bookkeeping.
      memory.markInitialised((int) address, bytes.length);
    }
    return address;
  }

  /**
   * Fresh means still RUNNING, no earlier invoke, no cycle spent, only the entry frame, and that
   * frame owning no stack bytes. The last condition lets invoke drop the entry record without
   * calling leaveFrame.
   */
  private void requireFresh(String operation) {
    int entry = program.entryFunction();
    if (status != VmStatus.RUNNING
        || hostState.containsKey(INVOKE_KEY)
        || cycles != 0
        || frameCount != 1
        || currentFunction() != entry
        || functionFrameSize[entry] != 0) {
      throw new IllegalStateException(
          "Cannot " + operation + ": the VM is not fresh from load (" + status + ")");
    }
  }

  /** Appends the returned value to the entry record when the bottom frame halts the VM. */
  private void recordReturn(long value) {
    // Only calls entered through invoke carry the record, so an ordinary halt leaves hostState
    // alone.
    byte[] call = hostState.get(INVOKE_KEY);
    if (call != null) {
      // Example: a 12-byte record becomes 20 bytes, with the value at offset 12.
      hostState.put(
          INVOKE_KEY, ByteBuffer.allocate(call.length + Long.BYTES).put(call).putLong(value).array());
    }
  }

  /** Executes one instruction (a syscall included) and returns the resulting status. */
  public VmStatus step() {
    // A budget of one always executes exactly one instruction, because the loop tests the budget
    // only before decoding.
    return run(1);
  }

  /** Executes until the VM stops running or {@code cycleBudget} cycles have run. */
  public VmStatus run(long cycleBudget) {
    if (cycleBudget < 0) {
      throw new IllegalArgumentException("Negative cycle budget " + cycleBudget);
    }
    if (status != VmStatus.RUNNING) {
      return status;
    }
    // Fields go into locals for the hot loop; every exit reaches the write-back at the end, and
    // fields helpers read (pc, frameBase, cycles) are synced explicitly before a syscall.
    int[] code = this.code;
    VmMemory memory = this.memory;
    boolean pedagogical = this.pedagogical;
    ExecutionTrace trace = this.trace;
    long[] registers = this.registers;
    int fb = frameBase;
    int pc = this.pc;
    long cycles = this.cycles;
    // Example: cycles 10 with budget 5 gives limit 15; a budget near Long.MAX_VALUE wraps negative
    // and is clamped.
    long limit = cycles + cycleBudget;
    if (limit < cycles) {
      limit = Long.MAX_VALUE;
    }
    // Stays RUNNING unless a case stops the loop; fail() also sets the field, but the write-back
    // uses this local.
    VmStatus status = VmStatus.RUNNING;
    dispatch:
    while (cycles < limit) {
      // Kept for the trace, since pc has moved on when the instruction is reported.
      int startPc = pc;
      // Charged before execution, so a faulting instruction still costs its cycle.
      cycles++;
      switch (code[pc]) {
        case Ops.NOP: // no-op
          pc++;
          break;
        case Ops.MOVE: // register move
          // Operand 1 is the destination and operand 2 the source, both register offsets from fb.
          registers[fb + code[pc + 1]] = registers[fb + code[pc + 2]];
          pc += 3;
          break;
        case Ops.CONST_I32: // 32-bit immediate
        case Ops.CONST_F32:
          // The immediate is sign-extended into the long; float constants are raw bits that f32
          // later reads from the low 32 bits.
          registers[fb + code[pc + 1]] = code[pc + 2];
          pc += 3;
          break;
        // Example: low word -1 and high word 0 give 4,294,967,295; the mask keeps the low word's
        // sign out of the high half.
        case Ops.CONST_I64: // 64-bit immediate
        case Ops.CONST_F64:
          // Low half first, high half second: (hi << 32) | (lo & 0xFFFFFFFFL).
          registers[fb + code[pc + 1]] =
              (code[pc + 2] & 0xFFFFFFFFL) | ((long) code[pc + 3] << 32);
          pc += 4;
          break;
        case Ops.ADD_I32: // int add
          {
            // Int operations read the low 32 bits of each register and store the int result
            // sign-extended back.
            int a = (int) registers[fb + code[pc + 2]];
            int b = (int) registers[fb + code[pc + 3]];
            int r = a + b;
            // Signed addition overflows exactly when the result's sign differs from both
            // operands'. Example: MAX_VALUE + MAX_VALUE gives -2, both XORs are negative, so the
            // warning fires; the wrapped result is stored anyway.
            if (pedagogical && ((a ^ r) & (b ^ r)) < 0) {
              overflow(pc, "int", a, "+", b, r);
            }
            registers[fb + code[pc + 1]] = r;
            pc += 4;
            break;
          }
        case Ops.SUB_I32: // int subtract
          {
            int a = (int) registers[fb + code[pc + 2]];
            int b = (int) registers[fb + code[pc + 3]];
            int r = a - b;
            // Subtraction overflows only when the operands differ in sign and the result's sign
            // differs from a. Example: MIN_VALUE - 1 gives MAX_VALUE.
            if (pedagogical && ((a ^ b) & (a ^ r)) < 0) {
              overflow(pc, "int", a, "-", b, r);
            }
            registers[fb + code[pc + 1]] = r;
            pc += 4;
            break;
          }
        case Ops.MUL_I32: // int multiply
          {
            int a = (int) registers[fb + code[pc + 2]];
            int b = (int) registers[fb + code[pc + 3]];
            // The exact product fits a long, so comparing it with its int truncation detects
            // overflow; 65,536 * 65,536 truncates to 0.
            long wide = (long) a * b;
            int r = (int) wide;
            if (pedagogical && r != wide) {
              overflow(pc, "int", a, "*", b, r);
            }
            registers[fb + code[pc + 1]] = r;
            pc += 4;
            break;
          }
        case Ops.ADD_I64: // long add
          {
            long a = registers[fb + code[pc + 2]];
            long b = registers[fb + code[pc + 3]];
            long r = a + b;
            // The same sign test as the int add, on all 64 bits.
            if (pedagogical && ((a ^ r) & (b ^ r)) < 0) {
              overflow(pc, "long", a, "+", b, r);
            }
            registers[fb + code[pc + 1]] = r;
            pc += 4;
            break;
          }
        case Ops.SUB_I64: // long subtract
          {
            long a = registers[fb + code[pc + 2]];
            long b = registers[fb + code[pc + 3]];
            long r = a - b;
            // The same sign test as the int subtract, on all 64 bits.
            if (pedagogical && ((a ^ b) & (a ^ r)) < 0) {
              overflow(pc, "long", a, "-", b, r);
            }
            registers[fb + code[pc + 1]] = r;
            pc += 4;
            break;
          }
        case Ops.MUL_I64: // long multiply
          {
            long a = registers[fb + code[pc + 2]];
            long b = registers[fb + code[pc + 3]];
            long r = a * b;
            // The product fits 64 bits exactly when the high word of the 128-bit product is r's
            // sign extension. Example: 2^32 * 2^32 has high word 1 while r is 0.
            if (pedagogical && Math.multiplyHigh(a, b) != (r >> 63)) {
              overflow(pc, "long", a, "*", b, r);
            }
            registers[fb + code[pc + 1]] = r;
            pc += 4;
            break;
          }
        case Ops.AND_I32: // int and
          // Bitwise int results are stored sign-extended like every int result.
          registers[fb + code[pc + 1]] =
              (int) registers[fb + code[pc + 2]] & (int) registers[fb + code[pc + 3]];
          pc += 4;
          break;
        case Ops.OR_I32: // int or
          registers[fb + code[pc + 1]] =
              (int) registers[fb + code[pc + 2]] | (int) registers[fb + code[pc + 3]];
          pc += 4;
          break;
        case Ops.AND_I64: // long and
          registers[fb + code[pc + 1]] = registers[fb + code[pc + 2]] & registers[fb + code[pc + 3]];
          pc += 4;
          break;
        case Ops.EQ_I32: // int ==
          // Comparisons store 1 or 0 in the destination.
          registers[fb + code[pc + 1]] =
              (int) registers[fb + code[pc + 2]] == (int) registers[fb + code[pc + 3]] ? 1 : 0;
          pc += 4;
          break;
        case Ops.NE_I32: // int !=
          registers[fb + code[pc + 1]] =
              (int) registers[fb + code[pc + 2]] != (int) registers[fb + code[pc + 3]] ? 1 : 0;
          pc += 4;
          break;
        case Ops.LT_S_I32: // int <
          registers[fb + code[pc + 1]] =
              (int) registers[fb + code[pc + 2]] < (int) registers[fb + code[pc + 3]] ? 1 : 0;
          pc += 4;
          break;
        case Ops.LE_S_I32: // int <=
          registers[fb + code[pc + 1]] =
              (int) registers[fb + code[pc + 2]] <= (int) registers[fb + code[pc + 3]] ? 1 : 0;
          pc += 4;
          break;
        case Ops.EQ_I64: // long ==
          registers[fb + code[pc + 1]] =
              registers[fb + code[pc + 2]] == registers[fb + code[pc + 3]] ? 1 : 0;
          pc += 4;
          break;
        case Ops.NE_I64: // long !=
          registers[fb + code[pc + 1]] =
              registers[fb + code[pc + 2]] != registers[fb + code[pc + 3]] ? 1 : 0;
          pc += 4;
          break;
        case Ops.LT_S_I64: // long <
          registers[fb + code[pc + 1]] =
              registers[fb + code[pc + 2]] < registers[fb + code[pc + 3]] ? 1 : 0;
          pc += 4;
          break;
        case Ops.LT_U_I64: // unsigned long <
          // Unsigned order: -1 compares above every non-negative value.
          registers[fb + code[pc + 1]] =
              Long.compareUnsigned(registers[fb + code[pc + 2]], registers[fb + code[pc + 3]]) < 0
                  ? 1
                  : 0;
          pc += 4;
          break;
        case Ops.LE_S_I64: // long <=
          registers[fb + code[pc + 1]] =
              registers[fb + code[pc + 2]] <= registers[fb + code[pc + 3]] ? 1 : 0;
          pc += 4;
          break;
        // Memory loads and stores: the address is a base register plus an immediate offset.
        case Ops.LOAD_I8_S: // signed byte load
          {
            // Operand 2 is the base register, operand 1 the destination; the address is summed in
            // long so a large pointer plus offset cannot wrap before checkLoad vets it.
            long address = registers[fb + code[pc + 2]] + code[pc + 3];
            if (!memory.checkLoad(address, 1)) {
              // A rejected access is not performed and pc stays on the instruction; memory
              // supplies the diagnostic for it.
              status = fail(memory.faultDiagnostic(spanAt(pc)));
              break dispatch;
            }
            // getByte sign-extends; the unsigned form below masks instead.
            registers[fb + code[pc + 1]] = memory.getByte((int) address);
            pc += 4;
            break;
          }
        case Ops.LOAD_I8_U: // unsigned byte load
          {
            long address = registers[fb + code[pc + 2]] + code[pc + 3];
            if (!memory.checkLoad(address, 1)) {
              status = fail(memory.faultDiagnostic(spanAt(pc)));
              break dispatch;
            }
            // Example: byte 0xFF loads as 255 here and as -1 in the signed load.
            registers[fb + code[pc + 1]] = memory.getByte((int) address) & 0xFFL;
            pc += 4;
            break;
          }
        case Ops.LOAD_I32: // 4-byte load
        case Ops.LOAD_F32:
          {
            long address = registers[fb + code[pc + 2]] + code[pc + 3];
            if (!memory.checkLoad(address, 4)) {
              status = fail(memory.faultDiagnostic(spanAt(pc)));
              break dispatch;
            }
            // The four bytes are sign-extended; a float's bits survive because f32 reads only the
            // low word.
            registers[fb + code[pc + 1]] = memory.getInt((int) address);
            pc += 4;
            break;
          }
        case Ops.LOAD_I64: // 8-byte load
        case Ops.LOAD_F64:
          {
            long address = registers[fb + code[pc + 2]] + code[pc + 3];
            if (!memory.checkLoad(address, 8)) {
              status = fail(memory.faultDiagnostic(spanAt(pc)));
              break dispatch;
            }
            registers[fb + code[pc + 1]] = memory.getLong((int) address);
            pc += 4;
            break;
          }
        case Ops.STORE_I8: // byte store
          {
            // Stores take the address from operand 1 and the value from operand 2, the reverse of
            // loads.
            long address = registers[fb + code[pc + 1]] + code[pc + 3];
            if (!memory.checkStore(address, 1)) {
              status = fail(memory.faultDiagnostic(spanAt(pc)));
              break dispatch;
            }
            // Only the low byte of the value register is written.
            memory.putByte((int) address, (byte) registers[fb + code[pc + 2]]);
            pc += 4;
            break;
          }
        case Ops.STORE_I32: // 4-byte store
        case Ops.STORE_F32:
          {
            long address = registers[fb + code[pc + 1]] + code[pc + 3];
            if (!memory.checkStore(address, 4)) {
              status = fail(memory.faultDiagnostic(spanAt(pc)));
              break dispatch;
            }
            memory.putInt((int) address, (int) registers[fb + code[pc + 2]]);
            pc += 4;
            break;
          }
        case Ops.STORE_I64: // 8-byte store
        case Ops.STORE_F64:
          {
            long address = registers[fb + code[pc + 1]] + code[pc + 3];
            if (!memory.checkStore(address, 8)) {
              status = fail(memory.faultDiagnostic(spanAt(pc)));
              break dispatch;
            }
            memory.putLong((int) address, registers[fb + code[pc + 2]]);
            pc += 4;
            break;
          }
        case Ops.ADDR_LOCAL: // address of a local: the frame pointer plus an offset
          // Locals are addressed from the top frame's frame pointer, read from its record, plus
          // the signed immediate.
          registers[fb + code[pc + 1]] = (long) frames[frameCount * FRAME_WORDS - FRAME_WORDS + FRAME_POINTER] + code[pc + 2];
          pc += 3;
          break;
        case Ops.ADDR_GLOBAL: // address of a global
          // Global addresses come from memory's layout of static data.
          registers[fb + code[pc + 1]] = memory.globalAddress(code[pc + 2]);
          pc += 3;
          break;
        case Ops.JUMP: // jump
          // Jump targets are absolute code indices.
          pc = code[pc + 1];
          break;
        case Ops.JUMP_IF: // branch if non-zero
          // Any non-zero register counts as true.
          pc = registers[fb + code[pc + 1]] != 0 ? code[pc + 2] : pc + 3;
          break;
        case Ops.JUMP_IFNOT: // branch if zero
          pc = registers[fb + code[pc + 1]] == 0 ? code[pc + 2] : pc + 3;
          break;
        case Ops.CALL: // direct call
        case Ops.CALL_INDIRECT: // indirect call
          {
            // Operand 1 is the function index (or, for the indirect form, the pointer register),
            // operand 2 the offset of the argument registers, operand 3 the caller's destination
            // register.
            int callee;
            if (code[pc] == Ops.CALL) {
              callee = code[pc + 1];
            } else {
              // The register holds a function address: check it, and that the caller's window
              // can supply the callee's parameters.
              long address = registers[fb + code[pc + 1]];
              // A value that is not a function address decodes to a negative index and faults,
              // quoting the raw value.
              callee = FunctionAddress.indexOf(address, functionEntry.length);
              if (callee < 0) {
                status =
                    fail(
                        at(
                            DiagnosticCode.INVALID_FUNCTION_POINTER,
                            pc,
                            "address",
                            address));
                break dispatch;
              }
              // The callee's parameters are the caller's registers from operand 2 on, so the
              // caller must have that many left. Example: a 10-register caller passing from
              // register 7 provides 3, and a callee taking 4 faults.
              int available = functionRegisters[frames[(frameCount - 1) * FRAME_WORDS + FRAME_FUNCTION]]
                      - code[pc + 2];
              if (functionParameters[callee] > available) {
                status = fail(signatureMismatch(pc, address, callee, available));
                break dispatch;
              }
            }
            // The callee's window starts inside the caller's at the argument registers, so
            // arguments pass without copying.
            int newBase = fb + code[pc + 2];
            int destination = code[pc + 3];
            // Limits are checked as depth, stack bytes, then registers; the first that fails names
            // the reason, and nothing has been pushed yet.
            if (frameCount >= options.maxCallDepth()) {
              status = fail(stackOverflow(pc, callee, frameCount, "frames"));
              break dispatch;
            }
            // The stack grows down; the callee's frame must stay above the stack start.
            int framePointer = stackPointer - functionFrameSize[callee];
            if (framePointer < memory.stackStart()) {
              status = fail(stackOverflow(pc, callee, frameCount, "bytes"));
              break dispatch;
            }
            int window = newBase + functionRegisters[callee];
            // Growth doubles the array up to maxRegisters; a window beyond that cap faults
            // instead.
            if (window > registers.length) {
              if (window > maxRegisters) {
                status = fail(stackOverflow(pc, callee, frameCount, "registers"));
                break dispatch;
              }
              // growRegisters stores the new array in the field too, so the syscall context reads
              // the same array as this local.
              registers = growRegisters(window);
            }
            // Zeroes the callee's non-parameter registers so values from earlier, deeper calls
            // cannot leak in.
            Arrays.fill(registers, newBase + functionParameters[callee], window, 0);
            // The return pc is the instruction after the call; the record also keeps the caller's
            // base and destination for RET.
            pushFrame(callee, pc + CALL_LENGTH, fb, destination, framePointer);
            stackPointer = framePointer;
            // Example: memory.size() 65,536 and frame pointer 65,000 record a peak of 536 bytes if
            // deeper than before.
            peakStackBytes = Math.max(peakStackBytes, memory.size() - framePointer);
            memory.enterFrame(framePointer, functionFrameSize[callee], callee);
            fb = newBase;
            pc = functionEntry[callee];
            // The second increment makes a call cost two cycles, so a call on the last budgeted
            // cycle ends the slice one past its limit.
            cycles++;
            break;
          }
        case Ops.RET: // return a value
        case Ops.RET_VOID: // return nothing
          {
            boolean withValue = code[pc] == Ops.RET;
            // Read from the callee's window before fb switches back to the caller.
            long value = withValue ? registers[fb + code[pc + 1]] : 0;
            // Index of the popped record, still readable after frameCount drops because the array
            // is not cleared.
            int top = (frameCount - 1) * FRAME_WORDS;
            int function = frames[top + FRAME_FUNCTION];
            int framePointer = frames[top + FRAME_POINTER];
            // After leaveFrame the stack pointer returns to where the caller left it: this frame
            // pointer plus its footprint.
            memory.leaveFrame(framePointer, functionFrameSize[function], function, pc);
            stackPointer = framePointer + functionFrameSize[function];
            frameCount--;
            if (frameCount == 0) {
              // Returning from the bottom frame halts the VM.
              exitCode = (int) value;
              // No caller register receives the value, so the trace reports no destination.
              lastReturnDestination = -1;
              status = VmStatus.HALTED;
              recordReturn(value);
              // reportLeaks adds a warning only in pedagogical mode.
              reportLeaks();
              if (trace != null) {
                // Traced here because break dispatch skips the trace at the loop's end.
                traceInstruction(startPc, fb, registers, trace);
              }
              break dispatch;
            }
            // Destination, return pc and caller base all come from the popped record.
            int destination = frames[top + FRAME_DESTINATION];
            pc = frames[top + FRAME_RETURN_PC];
            fb = frames[top + FRAME_CALLER_BASE];
            if (withValue) {
              registers[fb + destination] = value;
              // Remembered for traceInstruction, which reports this register and its new value.
              lastReturnDestination = destination;
            } else {
              lastReturnDestination = -1;
            }
            break;
          }
        case Ops.SYSCALL: // syscall
          {
            // Operand 1 selects the binding, operand 2 is the offset of the argument registers,
            // operand 3 the destination.
            SyscallTable.SyscallBinding binding = bindings[code[pc + 1]];
            // Sync the state the syscall may read through its context.
            frameBase = fb;
            this.pc = pc;
            this.cycles = cycles;
            // The context reads one argument per descriptor argument, starting at registers[fb +
            // operand 2].
            invocation.begin(fb + code[pc + 2], binding.descriptor().argumentCount());
            binding.syscall().invoke(invocation);
            // One cycle was charged at the top of the loop, hence the -1. Example: cost 5 and 2
            // charged extra add 6 here, 7 in all.
            cycles += binding.descriptor().cost() - 1 + invocation.extraCycles;
            // A fault overrides a halt or suspension requested in the same call; pc stays on the
            // syscall.
            if (invocation.faulted) {
              status = VmStatus.FAULTED;
              break dispatch;
            }
            // exitCode was set by the context's halt; an invoked call records no return value on
            // this path.
            if (invocation.halted) {
              status = VmStatus.HALTED;
              reportLeaks();
              if (trace != null) {
                // Traced with no destination, since a halting syscall's result is never written.
                trace.executed(startPc, -1, 0);
              }
              break dispatch;
            }
            if (invocation.suspended) {
              // Suspension must precede any charge or console output, because retry can refund
              // only the descriptor cost; otherwise this throws before the status changes.
              if (invocation.extraCycles != 0
                  || consoleLength != invocation.consoleLengthAtBegin) {
                throw new IllegalStateException(
                    "Binding "
                        + binding.descriptor().name()
                        + " had side effects before suspending (retry() could not rewind it)");
              }
              // pc stays on the syscall (this.pc was synced above) and the destination waits for
              // resume.
              pendingDestination = code[pc + 3];
              status = VmStatus.SUSPENDED;
              break dispatch;
            }
            // A syscall that completes writes its result, 0 if none was set, to the destination.
            registers[fb + code[pc + 3]] = invocation.result;
            pc += CALL_LENGTH;
            break;
          }
        // Wrapping long arithmetic without overflow checks.
        case Ops.ADD_U64:
          // These wrap silently even in pedagogical mode.
          registers[fb + code[pc + 1]] = registers[fb + code[pc + 2]] + registers[fb + code[pc + 3]];
          pc += 4;
          break;
        case Ops.SUB_U64:
          registers[fb + code[pc + 1]] = registers[fb + code[pc + 2]] - registers[fb + code[pc + 3]];
          pc += 4;
          break;
        case Ops.MUL_U64:
          registers[fb + code[pc + 1]] = registers[fb + code[pc + 2]] * registers[fb + code[pc + 3]];
          pc += 4;
          break;
        default:
          {
            // executeSlow has already called fail when it returns -1.
            int next = executeSlow(code[pc], pc, fb, registers);
            if (next < 0) {
              status = VmStatus.FAULTED;
              break dispatch;
            }
            pc = next;
            break;
          }
      }
      // Each instruction that completes inside the loop is reported once; the two halt paths
      // report themselves, faults and suspensions are not traced.
      if (trace != null) {
        traceInstruction(startPc, fb, registers, trace);
      }
    }
    // A fault leaves pc at the faulting instruction.
    if (status == VmStatus.FAULTED) {
      // pc is still the faulting instruction, which initialisation decodes.
      noteInitialisation(pc, fb, registers);
    }
    // Write-back of the locals; step, snapshot and the accessors see only these fields.
    this.registers = registers;
    this.frameBase = fb;
    this.pc = pc;
    this.cycles = cycles;
    this.status = status;
    return status;
  }

  /** Adds an initialisation note to a null-dereference fault when one applies. */
  private void noteInitialisation(int pc, int fb, long[] registers) {
    // Only a NULL_DEREFERENCE fault can receive the note.
    Diagnostic faulted = fault;
    if (faulted == null || faulted.code() != DiagnosticCode.NULL_DEREFERENCE) {
      return;
    }
    DiagnosticNote note = initialisation(pc, fb, registers);
    if (note != null) {
      // withNote returns a new diagnostic, so both fault and its list entry are replaced to keep
      // fault() and diagnostics() in agreement.
      Diagnostic noted = faulted.withNote(note);
      fault = noted;
      diagnostics.set(diagnostics.lastIndexOf(faulted), noted);
    }
  }

  /**
   * The note pointing at the declaration of the pointer register the faulting memory instruction
   * used, when that local is only initialised at its declaration.
   */
  private @Nullable DiagnosticNote initialisation(int pc, int fb, long[] registers) {
    // Picks the operand naming the pointer register: 2 for loads (the base), 1 for stores and
    // MEMSET (the target), and 0 for instructions with no pointer operand.
    int operand =
        switch (code[pc]) {
          case Ops.LOAD_I8_S, Ops.LOAD_I8_U, Ops.LOAD_I16_S, Ops.LOAD_I16_U,
              Ops.LOAD_I32, Ops.LOAD_I64, Ops.LOAD_F32, Ops.LOAD_F64 -> 2;
          case Ops.STORE_I8, Ops.STORE_I16, Ops.STORE_I32, Ops.STORE_I64, Ops.STORE_F32, Ops.STORE_F64 -> 1;
          case Ops.MEMCPY -> {
            // A MEMCPY source inside the first page blames the source register, otherwise the
            // target.
            long source = registers[fb + code[pc + 2]];
            yield source >= 0 && source < VmMemory.PAGE_SIZE ? 2 : 1;
          }
          case Ops.MEMSET -> 1;
          default -> 0;
        };
    int function =
        frameCount == 0 ? program.functionAt(pc) : currentFunction();
    if (operand == 0 || function < 0) {
      return null;
    }
    int register = code[pc + operand];
    // Only a register recorded as initialised only at its declaration gets a note naming that
    // declaration.
    for (RegisterDebugInfo info : program.function(function).registerDebug()) {
      if (info.register() == register && info.initialisedOnly()) {
        return new DiagnosticNote(
            "initialised_here",
            info.declaration(),
            Notes.arguments("name", info.name(), "type", info.typeSpelling()));
      }
    }
    return null;
  }

  /**
   * Executes the opcodes {@code run} does not decode inline. Returns the next pc, or {@code -1}
   * after a fault.
   */
  @SuppressFBWarnings(
      value = "FE_FLOATING_POINT_EQUALITY",
      justification = "EQ_F*/NE_F* are the IEEE comparisons the bytecode specifies")
  private int executeSlow(int opcode, int pc, int fb, long[] registers) {
    int[] code = this.code;
    VmMemory memory = this.memory;
    boolean pedagogical = this.pedagogical;
    switch (opcode) {
        case Ops.DIV_S_I32: // int divide
          {
            int a = (int) registers[fb + code[pc + 2]];
            int b = (int) registers[fb + code[pc + 3]];
            // Division by zero faults in every mode; MIN_VALUE / -1 is only a pedagogical warning.
            if (b == 0) {
              fail(divisionByZero(pc, "int", "/", a));
              return -1;
            }
            // MIN_VALUE / -1 does not fit an int; Java yields MIN_VALUE, which the warning reports
            // as the result.
            if (pedagogical && a == Integer.MIN_VALUE && b == -1) {
              overflow(pc, "int", a, "/", b, a);
            }
            registers[fb + code[pc + 1]] = a / b;
            return pc + 4;
          }
        case Ops.REM_S_I32: // int remainder
          {
            int a = (int) registers[fb + code[pc + 2]];
            int b = (int) registers[fb + code[pc + 3]];
            if (b == 0) {
              fail(divisionByZero(pc, "int", "%", a));
              return -1;
            }
            // The remainder is 0 and does not wrap, yet the case is warned about alongside the
            // matching division.
            if (pedagogical && a == Integer.MIN_VALUE && b == -1) {
              overflow(pc, "int", a, "%", b, 0);
            }
            registers[fb + code[pc + 1]] = a % b;
            return pc + 4;
          }
        case Ops.DIV_U_I32: // unsigned int divide
          {
            int a = (int) registers[fb + code[pc + 2]];
            int b = (int) registers[fb + code[pc + 3]];
            if (b == 0) {
              // The dividend is reported as unsigned: -1 shows as 4,294,967,295.
              fail(divisionByZero(pc, "unsigned int", "/", a & 0xFFFFFFFFL));
              return -1;
            }
            registers[fb + code[pc + 1]] = Integer.divideUnsigned(a, b);
            return pc + 4;
          }
        case Ops.REM_U_I32: // unsigned int remainder
          {
            int a = (int) registers[fb + code[pc + 2]];
            int b = (int) registers[fb + code[pc + 3]];
            if (b == 0) {
              fail(divisionByZero(pc, "unsigned int", "%", a & 0xFFFFFFFFL));
              return -1;
            }
            registers[fb + code[pc + 1]] = Integer.remainderUnsigned(a, b);
            return pc + 4;
          }
        case Ops.DIV_S_I64: // long divide
          {
            long a = registers[fb + code[pc + 2]];
            long b = registers[fb + code[pc + 3]];
            if (b == 0) {
              fail(divisionByZero(pc, "long", "/", a));
              return -1;
            }
            if (pedagogical && a == Long.MIN_VALUE && b == -1) {
              overflow(pc, "long", a, "/", b, a);
            }
            registers[fb + code[pc + 1]] = a / b;
            return pc + 4;
          }
        case Ops.REM_S_I64: // long remainder
          {
            long a = registers[fb + code[pc + 2]];
            long b = registers[fb + code[pc + 3]];
            if (b == 0) {
              fail(divisionByZero(pc, "long", "%", a));
              return -1;
            }
            if (pedagogical && a == Long.MIN_VALUE && b == -1) {
              overflow(pc, "long", a, "%", b, 0L);
            }
            registers[fb + code[pc + 1]] = a % b;
            return pc + 4;
          }
        case Ops.DIV_U_I64: // unsigned long divide
          {
            long a = registers[fb + code[pc + 2]];
            long b = registers[fb + code[pc + 3]];
            if (b == 0) {
              // Reported as a decimal string, since a long cannot hold values above
              // Long.MAX_VALUE.
              fail(divisionByZero(pc, "unsigned long", "/", Long.toUnsignedString(a)));
              return -1;
            }
            registers[fb + code[pc + 1]] = Long.divideUnsigned(a, b);
            return pc + 4;
          }
        case Ops.REM_U_I64: // unsigned long remainder
          {
            long a = registers[fb + code[pc + 2]];
            long b = registers[fb + code[pc + 3]];
            if (b == 0) {
              fail(divisionByZero(pc, "unsigned long", "%", Long.toUnsignedString(a)));
              return -1;
            }
            registers[fb + code[pc + 1]] = Long.remainderUnsigned(a, b);
            return pc + 4;
          }
        case Ops.XOR_I32: // int xor
          registers[fb + code[pc + 1]] =
              (int) registers[fb + code[pc + 2]] ^ (int) registers[fb + code[pc + 3]];
          return pc + 4;
        case Ops.OR_I64: // long or
          registers[fb + code[pc + 1]] = registers[fb + code[pc + 2]] | registers[fb + code[pc + 3]];
          return pc + 4;
        case Ops.XOR_I64: // long xor
          registers[fb + code[pc + 1]] = registers[fb + code[pc + 2]] ^ registers[fb + code[pc + 3]];
          return pc + 4;
        case Ops.SHL_I32: // int shift left
          {
            // The count is a full long. Pedagogical mode faults outside 0 to 31; otherwise Java
            // masks the count to its low five bits, so 33 shifts by 1 and 32 by 0.
            long count = registers[fb + code[pc + 3]];
            if (pedagogical && (count < 0 || count >= Integer.SIZE)) {
              fail(invalidShift(pc, "<<", (int) registers[fb + code[pc + 2]], count, Integer.SIZE));
              return -1;
            }
            int shifted = (int) registers[fb + code[pc + 2]] << (int) count;
            registers[fb + code[pc + 1]] = shifted;
            return pc + 4;
          }
        case Ops.SHR_S_I32: // int arithmetic shift right
          {
            long count = registers[fb + code[pc + 3]];
            if (pedagogical && (count < 0 || count >= Integer.SIZE)) {
              fail(invalidShift(pc, ">>", (int) registers[fb + code[pc + 2]], count, Integer.SIZE));
              return -1;
            }
            registers[fb + code[pc + 1]] = (int) registers[fb + code[pc + 2]] >> (int) count;
            return pc + 4;
          }
        case Ops.SHR_U_I32: // unsigned int shift right
          {
            long count = registers[fb + code[pc + 3]];
            if (pedagogical && (count < 0 || count >= Integer.SIZE)) {
              // The left operand is reported as its unsigned value.
              fail(invalidShift(pc, ">>", registers[fb + code[pc + 2]] & 0xFFFFFFFFL, count, Integer.SIZE));
              return -1;
            }
            // Shifts the int, so zeros enter at bit 31 rather than from the long's upper half.
            int shifted = (int) registers[fb + code[pc + 2]] >>> (int) count;
            registers[fb + code[pc + 1]] = shifted;
            return pc + 4;
          }
        case Ops.SHL_I64: // long shift left
          {
            long count = registers[fb + code[pc + 3]];
            // Valid counts are 0 to 63; outside pedagogical mode Java uses the low six bits.
            if (pedagogical && (count < 0 || count >= Long.SIZE)) {
              fail(invalidShift(pc, "<<", registers[fb + code[pc + 2]], count, Long.SIZE));
              return -1;
            }
            registers[fb + code[pc + 1]] = registers[fb + code[pc + 2]] << (int) count;
            return pc + 4;
          }
        case Ops.SHR_S_I64: // long arithmetic shift right
          {
            long count = registers[fb + code[pc + 3]];
            if (pedagogical && (count < 0 || count >= Long.SIZE)) {
              fail(invalidShift(pc, ">>", registers[fb + code[pc + 2]], count, Long.SIZE));
              return -1;
            }
            registers[fb + code[pc + 1]] = registers[fb + code[pc + 2]] >> (int) count;
            return pc + 4;
          }
        case Ops.SHR_U_I64: // unsigned long shift right
          {
            long count = registers[fb + code[pc + 3]];
            if (pedagogical && (count < 0 || count >= Long.SIZE)) {
              fail(invalidShift(pc, ">>", registers[fb + code[pc + 2]], count, Long.SIZE));
              return -1;
            }
            registers[fb + code[pc + 1]] = registers[fb + code[pc + 2]] >>> (int) count;
            return pc + 4;
          }
        case Ops.NEG_I32: // int negate
          {
            int a = (int) registers[fb + code[pc + 2]];
            // Negating MIN_VALUE gives MIN_VALUE back, reported as 0 - a.
            if (pedagogical && a == Integer.MIN_VALUE) {
              overflow(pc, "int", 0, "-", a, a);
            }
            registers[fb + code[pc + 1]] = -a;
            return pc + 3;
          }
        case Ops.NEG_I64: // long negate
          {
            long a = registers[fb + code[pc + 2]];
            if (pedagogical && a == Long.MIN_VALUE) {
              overflow(pc, "long", 0L, "-", a, a);
            }
            registers[fb + code[pc + 1]] = -a;
            return pc + 3;
          }
        case Ops.NOT_I32: // int not
          registers[fb + code[pc + 1]] = ~(int) registers[fb + code[pc + 2]];
          return pc + 3;
        case Ops.NOT_I64: // long not
          registers[fb + code[pc + 1]] = ~registers[fb + code[pc + 2]];
          return pc + 3;
        case Ops.LT_U_I32: // unsigned int <
          registers[fb + code[pc + 1]] =
              Integer.compareUnsigned(
                          (int) registers[fb + code[pc + 2]], (int) registers[fb + code[pc + 3]])
                      < 0
                  ? 1
                  : 0;
          return pc + 4;
        case Ops.LE_U_I32: // unsigned int <=
          registers[fb + code[pc + 1]] =
              Integer.compareUnsigned(
                          (int) registers[fb + code[pc + 2]], (int) registers[fb + code[pc + 3]])
                      <= 0
                  ? 1
                  : 0;
          return pc + 4;
        case Ops.LE_U_I64: // unsigned long <=
          registers[fb + code[pc + 1]] =
              Long.compareUnsigned(registers[fb + code[pc + 2]], registers[fb + code[pc + 3]]) <= 0
                  ? 1
                  : 0;
          return pc + 4;
        case Ops.ADD_F32: // float add
          // Floats live as raw bits in the low word: f32 decodes, the arithmetic runs in float,
          // floatToRawIntBits re-encodes, and the int is stored sign-extended.
          registers[fb + code[pc + 1]] =
              Float.floatToRawIntBits(
                  f32(registers[fb + code[pc + 2]]) + f32(registers[fb + code[pc + 3]]));
          return pc + 4;
        case Ops.SUB_F32: // float subtract
          registers[fb + code[pc + 1]] =
              Float.floatToRawIntBits(
                  f32(registers[fb + code[pc + 2]]) - f32(registers[fb + code[pc + 3]]));
          return pc + 4;
        case Ops.MUL_F32: // float multiply
          registers[fb + code[pc + 1]] =
              Float.floatToRawIntBits(
                  f32(registers[fb + code[pc + 2]]) * f32(registers[fb + code[pc + 3]]));
          return pc + 4;
        case Ops.DIV_F32: // float divide
          registers[fb + code[pc + 1]] =
              Float.floatToRawIntBits(
                  f32(registers[fb + code[pc + 2]]) / f32(registers[fb + code[pc + 3]]));
          return pc + 4;
        case Ops.NEG_F32: // float negate
          registers[fb + code[pc + 1]] = Float.floatToRawIntBits(-f32(registers[fb + code[pc + 2]]));
          return pc + 3;
        case Ops.ADD_F64: // double add
          // Doubles use all 64 bits of the register.
          registers[fb + code[pc + 1]] =
              Double.doubleToRawLongBits(
                  f64(registers[fb + code[pc + 2]]) + f64(registers[fb + code[pc + 3]]));
          return pc + 4;
        case Ops.SUB_F64: // double subtract
          registers[fb + code[pc + 1]] =
              Double.doubleToRawLongBits(
                  f64(registers[fb + code[pc + 2]]) - f64(registers[fb + code[pc + 3]]));
          return pc + 4;
        case Ops.MUL_F64: // double multiply
          registers[fb + code[pc + 1]] =
              Double.doubleToRawLongBits(
                  f64(registers[fb + code[pc + 2]]) * f64(registers[fb + code[pc + 3]]));
          return pc + 4;
        case Ops.DIV_F64: // double divide
          registers[fb + code[pc + 1]] =
              Double.doubleToRawLongBits(
                  f64(registers[fb + code[pc + 2]]) / f64(registers[fb + code[pc + 3]]));
          return pc + 4;
        case Ops.NEG_F64: // double negate
          registers[fb + code[pc + 1]] = Double.doubleToRawLongBits(-f64(registers[fb + code[pc + 2]]));
          return pc + 3;
        case Ops.EQ_F32: // float ==
          // IEEE rules: NaN equals nothing, itself included, so with a NaN operand NE gives 1 and
          // the other comparisons 0.
          registers[fb + code[pc + 1]] =
              f32(registers[fb + code[pc + 2]]) == f32(registers[fb + code[pc + 3]]) ? 1 : 0;
          return pc + 4;
        case Ops.NE_F32: // float !=
          registers[fb + code[pc + 1]] =
              f32(registers[fb + code[pc + 2]]) != f32(registers[fb + code[pc + 3]]) ? 1 : 0;
          return pc + 4;
        case Ops.LT_F32: // float <
          registers[fb + code[pc + 1]] =
              f32(registers[fb + code[pc + 2]]) < f32(registers[fb + code[pc + 3]]) ? 1 : 0;
          return pc + 4;
        case Ops.LE_F32: // float <=
          registers[fb + code[pc + 1]] =
              f32(registers[fb + code[pc + 2]]) <= f32(registers[fb + code[pc + 3]]) ? 1 : 0;
          return pc + 4;
        case Ops.EQ_F64: // double ==
          registers[fb + code[pc + 1]] =
              f64(registers[fb + code[pc + 2]]) == f64(registers[fb + code[pc + 3]]) ? 1 : 0;
          return pc + 4;
        case Ops.NE_F64: // double !=
          registers[fb + code[pc + 1]] =
              f64(registers[fb + code[pc + 2]]) != f64(registers[fb + code[pc + 3]]) ? 1 : 0;
          return pc + 4;
        case Ops.LT_F64: // double <
          registers[fb + code[pc + 1]] =
              f64(registers[fb + code[pc + 2]]) < f64(registers[fb + code[pc + 3]]) ? 1 : 0;
          return pc + 4;
        case Ops.LE_F64: // double <=
          registers[fb + code[pc + 1]] =
              f64(registers[fb + code[pc + 2]]) <= f64(registers[fb + code[pc + 3]]) ? 1 : 0;
          return pc + 4;
        case Ops.SEXT_I8: // sign-extend byte
          // Example: 0x1FF keeps low byte 0xFF, which sign-extends to -1.
          registers[fb + code[pc + 1]] = (byte) (int) registers[fb + code[pc + 2]];
          return pc + 3;
        case Ops.SEXT_I16: // sign-extend short
          registers[fb + code[pc + 1]] = (short) (int) registers[fb + code[pc + 2]];
          return pc + 3;
        case Ops.ZEXT_I8: // zero-extend byte
          // Masks keep the low bits without sign extension: 0x1FF becomes 255.
          registers[fb + code[pc + 1]] = registers[fb + code[pc + 2]] & 0xFFL;
          return pc + 3;
        case Ops.ZEXT_I16: // zero-extend short
          registers[fb + code[pc + 1]] = registers[fb + code[pc + 2]] & 0xFFFFL;
          return pc + 3;
        case Ops.SEXT_I32: // truncate to int
        case Ops.TRUNC_I32:
          // Both opcodes keep the low 32 bits sign-extended, the form every int has in a register.
          registers[fb + code[pc + 1]] = (int) registers[fb + code[pc + 2]];
          return pc + 3;
        case Ops.ZEXT_I32: // zero-extend int
          registers[fb + code[pc + 1]] = registers[fb + code[pc + 2]] & 0xFFFFFFFFL;
          return pc + 3;
        case Ops.TO_BOOL: // to boolean
          registers[fb + code[pc + 1]] = registers[fb + code[pc + 2]] != 0 ? 1 : 0;
          return pc + 3;
        case Ops.I32_TO_F32: // int to float
          // The int converts to the nearest float.
          registers[fb + code[pc + 1]] = Float.floatToRawIntBits((int) registers[fb + code[pc + 2]]);
          return pc + 3;
        case Ops.I32_TO_F64: // int to double
          registers[fb + code[pc + 1]] =
              Double.doubleToRawLongBits((int) registers[fb + code[pc + 2]]);
          return pc + 3;
        case Ops.U32_TO_F32: // unsigned int to float
          // Masking first yields the unsigned value as a non-negative long: bits 0xFFFFFFFF
          // convert as 4,294,967,295.
          registers[fb + code[pc + 1]] =
              Float.floatToRawIntBits(registers[fb + code[pc + 2]] & 0xFFFFFFFFL);
          return pc + 3;
        case Ops.U32_TO_F64: // unsigned int to double
          registers[fb + code[pc + 1]] =
              Double.doubleToRawLongBits(registers[fb + code[pc + 2]] & 0xFFFFFFFFL);
          return pc + 3;
        case Ops.I64_TO_F32: // long to float
          registers[fb + code[pc + 1]] = Float.floatToRawIntBits(registers[fb + code[pc + 2]]);
          return pc + 3;
        case Ops.I64_TO_F64: // long to double
          registers[fb + code[pc + 1]] =
              Double.doubleToRawLongBits(registers[fb + code[pc + 2]]);
          return pc + 3;
        case Ops.U64_TO_F32: // unsigned long to float
          registers[fb + code[pc + 1]] =
              Float.floatToRawIntBits(unsignedToFloat(registers[fb + code[pc + 2]]));
          return pc + 3;
        case Ops.U64_TO_F64: // unsigned long to double
          registers[fb + code[pc + 1]] =
              Double.doubleToRawLongBits(unsignedToDouble(registers[fb + code[pc + 2]]));
          return pc + 3;
        case Ops.F32_TO_I32: // float to int
          {
            // A float widens exactly to double, so one set of bounds serves both sources.
            double value = f32(registers[fb + code[pc + 2]]);
            // Truncation toward zero lands in int range exactly for values strictly between -2^31
            // - 1 and 2^31; -2,147,483,648.5 truncates to MIN_VALUE and passes. NaN fails both
            // tests and warns; the cast then stores Java's saturated result.
            if (pedagogical && (!(value > -1 - TWO_POW_31) || !(value < TWO_POW_31))) {
              conversionOverflow(pc, "float", value, "int");
            }
            registers[fb + code[pc + 1]] = (int) value;
            return pc + 3;
          }
        case Ops.F32_TO_I64: // float to long
          {
            double value = f32(registers[fb + code[pc + 2]]);
            // Every double of this magnitude is an integer, so -2^63 itself is the lowest value in
            // range.
            if (pedagogical && (!(value >= -TWO_POW_63) || !(value < TWO_POW_63))) {
              conversionOverflow(pc, "float", value, "long");
            }
            registers[fb + code[pc + 1]] = (long) value;
            return pc + 3;
          }
        case Ops.F64_TO_I32: // double to int
          {
            double value = f64(registers[fb + code[pc + 2]]);
            if (pedagogical && (!(value > -1 - TWO_POW_31) || !(value < TWO_POW_31))) {
              conversionOverflow(pc, "double", value, "int");
            }
            registers[fb + code[pc + 1]] = (int) value;
            return pc + 3;
          }
        case Ops.F64_TO_I64: // double to long
          {
            double value = f64(registers[fb + code[pc + 2]]);
            if (pedagogical && (!(value >= -TWO_POW_63) || !(value < TWO_POW_63))) {
              conversionOverflow(pc, "double", value, "long");
            }
            registers[fb + code[pc + 1]] = (long) value;
            return pc + 3;
          }
        case Ops.F32_TO_U32: // float to unsigned int
          {
            double value = f32(registers[fb + code[pc + 2]]);
            // Fractions above -1 truncate to 0, so -0.5 converts without a warning; 2^32 is the
            // first value out of range.
            if (pedagogical && (!(value > -1) || !(value < TWO_POW_32))) {
              conversionOverflow(pc, "float", value, "unsigned int");
            }
            // The low 32 bits of the saturated value are stored sign-extended: 4,294,967,295.0
            // becomes register -1.
            registers[fb + code[pc + 1]] = (int) toUnsigned32(value);
            return pc + 3;
          }
        case Ops.F32_TO_U64: // float to unsigned long
          {
            double value = f32(registers[fb + code[pc + 2]]);
            if (pedagogical && (!(value > -1) || !(value < TWO_POW_64))) {
              conversionOverflow(pc, "float", value, "unsigned long");
            }
            // Unsigned longs use all 64 bits, so results from 2^63 up hold negative register
            // values.
            registers[fb + code[pc + 1]] = toUnsigned64(value);
            return pc + 3;
          }
        case Ops.F64_TO_U32: // double to unsigned int
          {
            double value = f64(registers[fb + code[pc + 2]]);
            if (pedagogical && (!(value > -1) || !(value < TWO_POW_32))) {
              conversionOverflow(pc, "double", value, "unsigned int");
            }
            registers[fb + code[pc + 1]] = (int) toUnsigned32(value);
            return pc + 3;
          }
        case Ops.F64_TO_U64: // double to unsigned long
          {
            double value = f64(registers[fb + code[pc + 2]]);
            if (pedagogical && (!(value > -1) || !(value < TWO_POW_64))) {
              conversionOverflow(pc, "double", value, "unsigned long");
            }
            registers[fb + code[pc + 1]] = toUnsigned64(value);
            return pc + 3;
          }
        case Ops.F32_TO_F64: // float to double
          registers[fb + code[pc + 1]] =
              Double.doubleToRawLongBits(f32(registers[fb + code[pc + 2]]));
          return pc + 3;
        case Ops.F64_TO_F32: // double to float
          registers[fb + code[pc + 1]] =
              Float.floatToRawIntBits((float) f64(registers[fb + code[pc + 2]]));
          return pc + 3;
        case Ops.LOAD_I16_S: // signed short load
          {
            long address = registers[fb + code[pc + 2]] + code[pc + 3];
            if (!memory.checkLoad(address, 2)) {
              fail(memory.faultDiagnostic(spanAt(pc)));
              return -1;
            }
            // Sign-extended like the other signed loads.
            registers[fb + code[pc + 1]] = memory.getShort((int) address);
            return pc + 4;
          }
        case Ops.LOAD_I16_U: // unsigned short load
          {
            long address = registers[fb + code[pc + 2]] + code[pc + 3];
            if (!memory.checkLoad(address, 2)) {
              fail(memory.faultDiagnostic(spanAt(pc)));
              return -1;
            }
            registers[fb + code[pc + 1]] = memory.getShort((int) address) & 0xFFFFL;
            return pc + 4;
          }
        case Ops.STORE_I16: // short store
          {
            long address = registers[fb + code[pc + 1]] + code[pc + 3];
            if (!memory.checkStore(address, 2)) {
              fail(memory.faultDiagnostic(spanAt(pc)));
              return -1;
            }
            memory.putShort((int) address, (short) registers[fb + code[pc + 2]]);
            return pc + 4;
          }
        case Ops.ADDR_CONST: // address of a constant
          registers[fb + code[pc + 1]] = memory.constantAddress(code[pc + 2]);
          return pc + 3;
        case Ops.ADDR_FUNCTION: // address of a function
          registers[fb + code[pc + 1]] = FunctionAddress.of(code[pc + 2]);
          return pc + 3;
        case Ops.MEMCPY: // block copy
          {
            // Operand 1 is the target pointer, operand 2 the source pointer, operand 3 an
            // immediate byte count.
            long target = registers[fb + code[pc + 1]];
            long source = registers[fb + code[pc + 2]];
            int length = code[pc + 3];
            // The source is checked before the target.
            if (!memory.checkCopySource(source, length) || !memory.checkCopyTarget(target, length)) {
              fail(memory.faultDiagnostic(spanAt(pc)));
              return -1;
            }
            // A zero length is still checked but copies nothing.
            if (length > 0) {
              memory.copyWithin((int) target, (int) source, length);
            }
            return pc + 4;
          }
        case Ops.MEMSET: // block fill
          {
            long target = registers[fb + code[pc + 1]];
            int length = code[pc + 3];
            if (!memory.checkCopyTarget(target, length)) {
              fail(memory.faultDiagnostic(spanAt(pc)));
              return -1;
            }
            if (length > 0) {
              // Only the low byte of operand 2 is used as the fill value.
              memory.fill((int) target, length, (byte) registers[fb + code[pc + 2]]);
            }
            return pc + 4;
          }
        case Ops.SWITCH_I32: // switch table: count, (value, target) pairs, default target
          {
            // Operand 2 is the case count, followed by count (value, target) pairs and then the
            // default target. Example: count 2 puts the pairs at pc+3 to pc+6 and the default at
            // pc+7.
            int value = (int) registers[fb + code[pc + 1]];
            int count = code[pc + 2];
            int target = code[pc + 3 + 2 * count]; // default, unless a case matches
            // Linear scan; the first matching value wins, so a duplicate case is never taken.
            for (int entry = 0; entry < count; entry++) {
              if (code[pc + 3 + 2 * entry] == value) {
                target = code[pc + 3 + 2 * entry + 1];
                break;
              }
            }
            // An absolute pc, like a jump target.
            return target;
          }
        case Ops.TRAP: // abort with a reason code
          // The reason is the raw immediate of the instruction.
          fail(at(DiagnosticCode.ABORTED, pc, "reason", code[pc + 1]));
          return -1;
        case Ops.UNREACHABLE: // unreachable code reached
          fail(at(DiagnosticCode.ABORTED, pc, "reason", "unreachable"));
          return -1;
        default:
          // An opcode handled by neither switch throws rather than faulting the VM.
          throw new IllegalStateException("Unverified opcode " + opcode + " at " + pc);
    }
  }

  /**
   * Any bits above the low word are ignored.
   */
  private static float f32(long bits) {
    return Float.intBitsToFloat((int) bits);
  }

  private static double f64(long bits) {
    return Double.longBitsToDouble(bits);
  }

  /** Unsigned long to float: halve with a sticky bit, convert, double. */
  private static float unsignedToFloat(long value) {
    // Non-negative longs convert directly.
    if (value >= 0) {
      return value;
    }
    // Halving makes the value non-negative; OR-ing in the dropped low bit keeps rounding as for
    // the full value, and doubling is exact. Example: -1, that is 2^64 - 1, halves to 2^63 - 1,
    // rounds to 2^63 and doubles to 2^64.
    return ((value >>> 1) | (value & 1)) * 2f;
  }

  /** Unsigned long to double, by the same halving. */
  private static double unsignedToDouble(long value) {
    if (value >= 0) {
      return value;
    }
    return ((value >>> 1) | (value & 1)) * 2d;
  }

  /** Saturating conversion to unsigned 32 bits; NaN and values at or below -1 give 0. */
  private static long toUnsigned32(double value) {
    // Otherwise truncation toward zero.
    if (Double.isNaN(value) || value <= -1) {
      return 0;
    }
    if (value >= TWO_POW_32) {
      return 0xFFFFFFFFL;
    }
    return (long) value;
  }

  /**
   * Saturating conversion to unsigned 64 bits, returned as the long with the same bit pattern; NaN
   * and values at or below -1 give 0, values from 2^64 give all ones.
   */
  private static long toUnsigned64(double value) {
    if (Double.isNaN(value) || value <= -1) {
      return 0;
    }
    if (value >= TWO_POW_64) {
      return -1;
    }
    // [2^63, 2^64) exceeds a signed long: subtracting 2^63 is exact, then adding Long.MIN_VALUE
    // sets the top bit again. Example: 2^63 + 2048 becomes 0x8000000000000800.
    if (value >= TWO_POW_63) {
      return ((long) (value - TWO_POW_63)) + Long.MIN_VALUE;
    }
    return (long) value;
  }

  /**
   * Reports one retired instruction. The destination is decoded straight out of the code array.
   */
  private void traceInstruction(int startPc, int fb, long[] registers, ExecutionTrace listener) {
    // A null decode reports no destination.
    Opcode opcode = Opcode.decode(code[startPc]);
    int register;
    // RET's operand is the returned register, so its destination comes from lastReturnDestination,
    // which run set.
    if (opcode == Opcode.RET || opcode == Opcode.RET_VOID) {
      register = lastReturnDestination;
    } else {
      int operand = opcode == null ? -1 : opcode.destinationOperand();
      // destinationOperand counts from the first operand, hence the +1 past the opcode word.
      register = operand < 0 ? -1 : code[startPc + 1 + operand];
    }
    // Read through fb, which after a RET is already the caller's base.
    listener.executed(startPc, register, register < 0 ? 0 : registers[fb + register]);
  }

  private long[] growRegisters(int needed) {
    // At least the needed size and at least double, capped at maxRegisters; 256 slots and a need
    // of 300 give 512. The field is updated and the array returned so run's local can follow.
    long[] grown =
        Arrays.copyOf(registers, Math.min(Math.max(needed, registers.length * 2), maxRegisters));
    registers = grown;
    return grown;
  }

  private void pushFrame(
      int function, int returnPc, int callerBase, int destination, int framePointer) {
    int top = frameCount * FRAME_WORDS;
    // Storage doubles when full; depth is limited separately by maxCallDepth on the call path.
    if (top == frames.length) {
      frames = Arrays.copyOf(frames, frames.length * 2);
    }
    frames[top + FRAME_FUNCTION] = function;
    frames[top + FRAME_RETURN_PC] = returnPc;
    frames[top + FRAME_CALLER_BASE] = callerBase;
    frames[top + FRAME_DESTINATION] = destination;
    frames[top + FRAME_POINTER] = framePointer;
    frameCount++;
  }

  /**
   * Source span for a pc in the function the frames say is running, used for faults, warnings and
   * syscall contexts.
   */
  private Span spanAt(int pc) {
    if (frameCount == 0) {
      // No frame left: look the function up by pc.
      int function = program.functionAt(pc);
      return function < 0 ? Span.NONE : program.function(function).spanAt(pc);
    }
    int top = (frameCount - 1) * FRAME_WORDS;
    FunctionInfo info = program.function(frames[top + FRAME_FUNCTION]);
    // A function without span entries reports its caller's call site instead.
    if (frameCount > 1 && info.spanTable().entries().isEmpty()) {
      // The caller's call instruction starts one call length before the stored return pc.
      return program
          .function(frames[top - FRAME_WORDS + FRAME_FUNCTION])
          .spanAt(frames[top + FRAME_RETURN_PC] - CALL_LENGTH);
    }
    return info.spanAt(pc);
  }

  private Diagnostic at(DiagnosticCode code, int pc, Object... namesAndValues) {
    return Diagnostic.of(code, spanAt(pc), namesAndValues);
  }

  /**
   * Also appends the diagnostic and sets the status field; run keeps its own local status, which
   * it writes back.
   */
  private VmStatus fail(Diagnostic diagnostic) {
    fault = diagnostic;
    diagnostics.add(diagnostic);
    status = VmStatus.FAULTED;
    return VmStatus.FAULTED;
  }

  /**
   * The right operand is always reported as 0.
   */
  private Diagnostic divisionByZero(int pc, String type, String operator, Object left) {
    return at(
        DiagnosticCode.DIVISION_BY_ZERO,
        pc,
        "type",
        type,
        "left",
        left,
        "operator",
        operator,
        "right",
        0);
  }

  private Diagnostic invalidShift(int pc, String operator, Object left, long count, int width) {
    return at(
        DiagnosticCode.INVALID_SHIFT,
        pc,
        "left",
        left,
        "operator",
        operator,
        "right",
        count,
        "width",
        width);
  }

  /** The player's own name for a function: a generated name keeps only its part after the last dot. */
  private static String playerName(String name) {
    // Without a dot, lastIndexOf gives -1 and the whole name is kept.
    return name.startsWith(RESERVED_PREFIX) ? name.substring(name.lastIndexOf('.') + 1) : name;
  }

  /**
   * provided is how many argument registers the caller could supply.
   */
  private Diagnostic signatureMismatch(int pc, long address, int callee, int provided) {
    FunctionInfo function = program.function(callee);
    return at(DiagnosticCode.INVALID_FUNCTION_POINTER, pc, "address", address)
        .withNote(
            new DiagnosticNote(
                "signature_mismatch",
                function.span(),
                Notes.arguments(
                    "function",
                    playerName(function.name()),
                    "expected",
                    function.parameterCount(),
                    "provided",
                    provided)));
  }

  /**
   * reason is "bytes", "frames" or "registers", naming the exhausted limit; depth is the frame
   * count at the failing call, 0 for a bottom frame.
   */
  private Diagnostic stackOverflow(int pc, int function, int depth, String reason) {
    return Diagnostic.of(
        DiagnosticCode.STACK_OVERFLOW,
        spanAt(pc),
        "function",
        playerName(program.function(function).name()),
        "depth",
        depth,
        "maxDepth",
        options.maxCallDepth(),
        "reason",
        reason);
  }

  /** One warning per instruction, so a loop overflowing on every pass warns once. */
  private void overflow(int pc, String type, Object left, String operator, Object right, Object result) {
    if (warnedPcs.get(pc)) {
      return;
    }
    warnedPcs.set(pc);
    // Only warns; the caller still stores the wrapped result.
    diagnostics.add(
        at(
            DiagnosticCode.SIGNED_OVERFLOW,
            pc,
            "type",
            type,
            "left",
            left,
            "operator",
            operator,
            "right",
            right,
            "result",
            result));
  }

  /** Warns once per instruction about an out-of-range float-to-integer cast. */
  private void conversionOverflow(int pc, String from, double value, String to) {
    // Shares warnedPcs with overflow, so a pc warns at most once for either kind.
    if (warnedPcs.get(pc)) {
      return;
    }
    warnedPcs.set(pc);
    diagnostics.add(
        at(
            DiagnosticCode.SIGNED_OVERFLOW,
            pc,
            "type",
            to,
            "from",
            from,
            "value",
            value,
            "operator",
            "cast"));
  }

  /** One warning for the blocks still live at exit, with notes on where they were allocated. */
  private void reportLeaks() {
    // Leak warnings exist only in pedagogical mode.
    if (!pedagogical) {
      return;
    }
    List<HeapBlock> leaked = memory.liveBlocks();
    if (leaked.isEmpty()) {
      return;
    }
    // Summed in long so many large blocks cannot overflow.
    long bytes = 0;
    for (HeapBlock block : leaked) {
      bytes += block.size();
    }
    Diagnostic report =
        Diagnostic.of(
            DiagnosticCode.MEMORY_LEAK,
            Span.NONE,
            "blocks",
            leaked.size(),
            "bytes",
            bytes);
    // Notes for at most MAX_LEAK_NOTES blocks.
    int notes = 0;
    for (HeapBlock block : leaked) {
      // Post-increment: notes 0 to 15 attach and the seventeenth block breaks out, so at most
      // MAX_LEAK_NOTES notes appear.
      if (notes++ == MAX_LEAK_NOTES) {
        break;
      }
      report =
          report.withNote(
              new DiagnosticNote(
                  "allocated_here",
                  block.allocationSite(),
                  Notes.arguments("size", block.size(), "address", (long) block.address())));
    }
    diagnostics.add(report);
  }

  public BytecodeProgram program() {
    return program;
  }

  public VmOptions options() {
    return options;
  }

  public VmStatus status() {
    return status;
  }

  public int exitCode() {
    // exitCode stays 0 until a return or halt sets it, so reading it earlier is refused.
    if (status != VmStatus.HALTED) {
      throw new IllegalStateException("No exit code: VM is " + status);
    }
    return exitCode;
  }

  public @Nullable Diagnostic fault() {
    return fault;
  }

  public List<Diagnostic> diagnostics() {
    // A read-only view of the live list, which keeps changing while the VM runs.
    return Collections.unmodifiableList(diagnostics);
  }

  public long cycles() {
    return cycles;
  }

  /** Peak memory: everything below the heap plus the heap and stack peaks. */
  public long peakMemoryBytes() {
    // Counts every byte below heapStart() as used, then adds the heap and stack high-water marks.
    return memory.heapStart() + memory.peakHeapBytes() + peakStackBytes;
  }

  public int pc() {
    return pc;
  }

  public VmMemory memory() {
    return memory;
  }

  public int depth() {
    return frameCount;
  }

  public int currentFunction() {
    // -1 once the bottom frame has returned.
    return frameCount == 0 ? -1 : frames[(frameCount - 1) * FRAME_WORDS + FRAME_FUNCTION];
  }

  /** Frame views, the entry frame first, with the top frame at the live pc. */
  public List<FrameView> frames() {
    List<FrameView> views = new ArrayList<>(frameCount);
    for (int index = 0; index < frameCount; index++) {
      int record = index * FRAME_WORDS;
      int function = frames[record + FRAME_FUNCTION];
      boolean top = index == frameCount - 1;
      // A caller's pc is the call it waits on, the next record's return pc minus the call length;
      // its base is the caller base saved in that next record.
      int framePc = top ? pc : frames[record + FRAME_WORDS + FRAME_RETURN_PC] - CALL_LENGTH;
      int base = top ? frameBase : frames[record + FRAME_WORDS + FRAME_CALLER_BASE];
      FunctionInfo info = program.function(function);
      // The top frame's span tracks live execution; callers show the call site they wait at.
      views.add(
          new FrameView(
              function,
              info.name(),
              framePc,
              top ? spanAt(pc) : info.spanAt(framePc),
              frames[record + FRAME_POINTER],
              base));
    }
    return views;
  }

  /** A copy of the register window of frame {@code index} (0 = entry). */
  public long[] registers(int index) {
    if (index < 0 || index >= frameCount) {
      throw new IndexOutOfBoundsException("No frame " + index + " of " + frameCount);
    }
    boolean top = index == frameCount - 1;
    // As in frames(), a non-top frame's base is saved in the record above it.
    int base = top ? frameBase : frames[(index + 1) * FRAME_WORDS + FRAME_CALLER_BASE];
    int count = functionRegisters[frames[index * FRAME_WORDS + FRAME_FUNCTION]];
    // A copy; changing it does not affect the VM.
    return Arrays.copyOfRange(registers, base, base + count);
  }

  /** The bytes the program has printed, raw: decoding belongs to the caller. */
  public byte[] consoleBytes() {
    return Arrays.copyOf(consoleBytes, consoleLength);
  }

  /** The text printed so far, decoded as UTF-8 and so partial while output is still arriving. */
  public String consoleOutput() {
    // A multi-byte character cut at the end decodes to a replacement character until the rest
    // arrives.
    return new String(consoleBytes, 0, consoleLength, StandardCharsets.UTF_8);
  }

  /** Installs (or clears, with {@code null}) the per-instruction trace sink. */
  public void trace(@Nullable ExecutionTrace listener) {
    // Takes effect on the next run, which copies the field into a local.
    trace = listener;
  }

  /** Completes a suspended syscall with the result the host determined. */
  public void resume(long result) {
    // Only a SUSPENDED VM has a pending destination.
    if (status != VmStatus.SUSPENDED) {
      throw new IllegalStateException("Cannot resume: VM is " + status);
    }
    int destination = pendingDestination;
    int syscallPc = pc;
    // Written into the top frame's window at the destination the suspended SYSCALL recorded.
    registers[frameBase + destination] = result;
    pendingDestination = -1;
    // Moves past the syscall, as run does for one that completes.
    pc += CALL_LENGTH;
    status = VmStatus.RUNNING;
    if (trace != null) {
      // The syscall is traced only now, since run did not trace it when it suspended.
      trace.executed(syscallPc, destination, result);
    }
  }

  /** The host could not satisfy the syscall yet; refunds its cost and re-executes it on the next run. */
  public void retry() {
    if (status != VmStatus.SUSPENDED) {
      throw new IllegalStateException("Cannot retry: VM is " + status);
    }
    // run charged 1 plus cost - 1 and nothing extra (an extra charge never reaches SUSPENDED), so
    // subtracting cost restores the count: 100 before a cost-3 syscall, 103 suspended, 100 after
    // retry.
    cycles -= bindings[code[pc + 1]].descriptor().cost();
    // pc still points at the syscall, so the next run executes it again from scratch.
    pendingDestination = -1;
    status = VmStatus.RUNNING;
  }

  /** A copy of the host-side state stored under {@code key}, empty if there is none. */
  public byte[] hostState(String key) {
    byte[] value = hostState.get(key);
    // Copies on the way out and in, so callers cannot change stored state through the array.
    return value == null ? new byte[0] : value.clone();
  }

  public void hostState(String key, byte[] value) {
    hostState.put(key, value.clone());
  }

  /** Captures the whole machine state as bytes. */
  public VmSnapshot snapshot() {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
    try (DataOutputStream out = new DataOutputStream(buffer)) {
      // Schema number restore checks first; the field order below must match restore's reads
      // exactly.
      out.writeInt(2);
      // The identity hash binds the snapshot to this program and options.
      out.write(identity);
      out.writeUTF(status.name());
      out.writeInt(exitCode);
      out.writeInt(pc);
      out.writeInt(frameBase);
      out.writeInt(stackPointer);
      out.writeLong(cycles);
      out.writeLong(memory.peakHeapBytes());
      out.writeLong(peakStackBytes);
      out.writeInt(frameCount);
      // Only live records are written; restore rebuilds spare storage around them.
      for (int word = 0; word < frameCount * FRAME_WORDS; word++) {
        out.writeInt(frames[word]);
      }
      // Only registers some window covers are saved; restore zero-fills the rest.
      int used = registersInUse();
      out.writeInt(used);
      for (int index = 0; index < used; index++) {
        out.writeLong(registers[index]);
      }
      // Memory writes its own state into the same stream at this point.
      memory.writeState(out);
      out.writeInt(diagnostics.size());
      for (Diagnostic diagnostic : diagnostics) {
        SnapshotCodec.writeDiagnostic(diagnostic, out);
      }
      out.writeBoolean(fault != null);
      if (fault != null) {
        SnapshotCodec.writeDiagnostic(fault, out);
      }
      // warnedPcs as its long words, rebuilt by BitSet.valueOf on restore.
      long[] warned = warnedPcs.toLongArray();
      out.writeInt(warned.length);
      for (long word : warned) {
        out.writeLong(word);
      }
      out.writeLong(randomState);
      out.writeInt(consoleLength);
      // Only the written prefix of the console buffer.
      out.write(consoleBytes, 0, consoleLength);
      out.writeInt(hostState.size());
      for (Map.Entry<String, byte[]> entry : hostState.entrySet()) {
        out.writeUTF(entry.getKey());
        out.writeInt(entry.getValue().length);
        out.write(entry.getValue());
      }
      // These close the stream; restore rejects any bytes after them.
      out.writeInt(pendingDestination);
      out.writeInt(lastReturnDestination);
    } catch (IOException e) {
      // ByteArrayOutputStream does not throw on write, so this path is not expected to run.
      throw new UncheckedIOException("In-memory snapshot cannot fail", e);
    }
    return new VmSnapshot(buffer.toByteArray());
  }

  /**
   * Rejects a restored control state the machine could not be in: frame records, register bases,
   * pc, pending syscall and last return destination are all checked against the program.
   */
  private void validateControlState(
      VmStatus restoredStatus,
      int restoredPc,
      int restoredBase,
      int restoredStackPointer,
      int restoredFrameCount,
      int[] restoredFrames,
      int registersUsed,
      int restoredPending,
      int restoredLastReturn)
      throws IOException {
    // RUNNING and SUSPENDED are the states that can still execute.
    boolean live = restoredStatus == VmStatus.RUNNING || restoredStatus == VmStatus.SUSPENDED;
    if (restoredFrameCount == 0) {
      // No frame: the bottom frame has returned, so nothing is running, pending or returning.
      if (live
          || restoredStackPointer != memory.size()
          || restoredLastReturn != -1) {
        throw new IOException("Corrupt snapshot: no frame while " + restoredStatus);
      }
      if (restoredPending != -1) {
        throw new IOException("Corrupt snapshot: pending syscall without a frame");
      }
      return;
    }
    // More registers than the cap could never have been in use.
    if (registersUsed > maxRegisters) {
      throw new IOException("Corrupt snapshot: " + registersUsed + " registers in use");
    }
    // Each frame after the first must return to a call instruction in its caller.
    List<BitSet> starts = instructionStarts();
    // Walks frames bottom-up, carrying the previous frame's pointer, base and function; the first
    // pointer is measured from memory.size().
    int previousPointer = memory.size();
    int previousBase = -1;
    int previousFunction = -1;
    for (int index = 0; index < restoredFrameCount; index++) {
      int record = index * FRAME_WORDS;
      int function = restoredFrames[record + FRAME_FUNCTION];
      if (function < 0 || function >= functionEntry.length) {
        throw new IOException(
            "Corrupt snapshot: frame " + index + " runs function " + function);
      }
      int framePointer = restoredFrames[record + FRAME_POINTER];
      // Frames must be contiguous: each sits exactly its footprint below the previous one and
      // never below stackStart(). Example: size 65,536 and footprints 32 then 64 require pointers
      // 65,504 and 65,440.
      if (framePointer != previousPointer - functionFrameSize[function]
          || framePointer < memory.stackStart()) {
        throw new IOException(
            "Corrupt snapshot: frame " + index + " at " + framePointer);
      }
      boolean top = index == restoredFrameCount - 1;
      // A frame's own base is the live base for the top frame and otherwise the caller base saved
      // in the record above.
      int base = top ? restoredBase : restoredFrames[record + FRAME_WORDS + FRAME_CALLER_BASE];
      // Long arithmetic keeps a large base from wrapping past the check; the window must lie
      // inside the saved registers.
      if (base < 0 || base + (long) functionRegisters[function] > registersUsed) {
        throw new IOException(
            "Corrupt snapshot: register base " + base + " of frame " + index);
      }
      int returnPc = restoredFrames[record + FRAME_RETURN_PC];
      int destination = restoredFrames[record + FRAME_DESTINATION];
      if (index == 0) {
        // The bottom frame must look exactly as enterBottomFrame leaves it.
        if (base != 0
            || returnPc != -1
            || destination != -1
            || restoredFrames[record + FRAME_CALLER_BASE] != 0) {
          throw new IOException("Corrupt snapshot: entry frame has a caller");
        }
      } else {
        // The return pc must follow a call instruction of the caller that agrees with this frame:
        // a direct call names this function, the base is the caller's base plus the call's
        // argument offset, and the destination fits the caller's window.
        int callPc = returnPc - CALL_LENGTH;
        if (!startsInstruction(starts, previousFunction, callPc)
            || (code[callPc] != Ops.CALL && code[callPc] != Ops.CALL_INDIRECT)
            || (code[callPc] == Ops.CALL && code[callPc + 1] != function)
            || base != previousBase + code[callPc + 2]
            || destination < 0
            || destination >= functionRegisters[previousFunction]) {
          throw new IOException(
              "Corrupt snapshot: frame " + index + " returns to " + returnPc);
        }
      }
      previousPointer = framePointer;
      previousBase = base;
      previousFunction = function;
    }
    // The stack pointer must equal the deepest frame pointer, as after any call.
    if (restoredStackPointer != previousPointer) {
      throw new IOException("Corrupt snapshot: stack pointer " + restoredStackPointer);
    }
    // The resume pc must begin an instruction of the top frame's function.
    if (!startsInstruction(starts, previousFunction, restoredPc)) {
      throw new IOException(
          "Corrupt snapshot: pc " + restoredPc + " starts no instruction");
    }
    if (restoredStatus == VmStatus.SUSPENDED) {
      // A suspended VM sits on a SYSCALL whose destination operand matches the pending register.
      if (code[restoredPc] != Ops.SYSCALL
          || restoredPending != code[restoredPc + 3]
          || restoredPending >= functionRegisters[previousFunction]) {
        throw new IOException(
            "Corrupt snapshot: pending syscall at " + restoredPc);
      }
    } else if (restoredPending != -1) {
      throw new IOException(
          "Corrupt snapshot: pending syscall while " + restoredStatus);
    }
    // -1 means no destination; any other value must fit the widest window, since RET may write
    // into any caller.
    if (restoredLastReturn < -1 || restoredLastReturn >= widestRegisterWindow) {
      throw new IOException(
          "Corrupt snapshot: return destination " + restoredLastReturn);
    }
  }

  /**
   * Requires the restored memory's live frames to be exactly this frame stack's non-empty frames:
   * pointer, footprint and function for each.
   */
  private void validateLiveFrames(
      VmMemory.RestoredState restored, int restoredFrameCount, int[] restoredFrames) throws IOException {
    // Outside pedagogical mode no live frames are expected.
    int[] expected = new int[3 * restoredFrameCount];
    // expected holds (frame pointer, footprint, function) triples in stack order for frames with a
    // non-zero footprint, in pedagogical mode only; requireLiveFrames compares them with the
    // frames memory restored.
    int count = 0;
    if (pedagogical) {
      for (int index = 0; index < restoredFrameCount; index++) {
        int record = index * FRAME_WORDS;
        int function = restoredFrames[record + FRAME_FUNCTION];
        // Zero-sized frames are left out of the triples.
        if (functionFrameSize[function] != 0) {
          expected[3 * count] = restoredFrames[record + FRAME_POINTER];
          expected[3 * count + 1] = functionFrameSize[function];
          expected[3 * count + 2] = function;
          count++;
        }
      }
    }
    VmMemory.requireLiveFrames(restored, expected, count);
  }

  /** Whether {@code pc} starts a recorded instruction of {@code function}. */
  private boolean startsInstruction(List<BitSet> starts, int function, int pc) {
    int entry = functionEntry[function];
    int offset = pc - entry;
    // The range test short-circuits, so a pc before the entry never reaches BitSet.get with a
    // negative offset.
    return pc >= entry && pc < program.function(function).endPc() && starts.get(function).get(offset);
  }

  /** Instruction starts per function, derived once on first need. */
  private List<BitSet> instructionStarts() {
    List<BitSet> cached = instructionStarts;
    if (cached == null) {
      // Derived from the verifier's instruction boundaries and cached, since the program never
      // changes.
      cached = Verifier.instructionStarts(program);
      instructionStarts = cached;
    }
    return cached;
  }

  /** Registers covered by some frame's window, capped at the array length. */
  private int registersInUse() {
    // Example: an entry window 0 to 10 and a callee at base 7 with 6 registers give 13 registers
    // in use.
    int used = 0;
    for (int index = 0; index < frameCount; index++) {
      int record = index * FRAME_WORDS;
      boolean top = index == frameCount - 1;
      int base = top ? frameBase : frames[record + FRAME_WORDS + FRAME_CALLER_BASE];
      used = Math.max(used, base + functionRegisters[frames[record + FRAME_FUNCTION]]);
    }
    return Math.min(used, registers.length);
  }

  /** Replaces the live state with the snapshot's. */
  public void restore(VmSnapshot snapshot) {
    // Everything is parsed into locals first; no field changes until validation passes.
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(snapshot.sharedBytes()))) {
      int schema = in.readInt();
      // 2, matching snapshot().
      if (schema != 2) {
        throw new IllegalArgumentException("Unsupported snapshot schema " + schema);
      }
      byte[] hash = new byte[identity.length];
      in.readFully(hash);
      // A snapshot of another program or other options is refused before anything else is parsed.
      if (!Arrays.equals(hash, identity)) {
        throw new IllegalArgumentException("Snapshot belongs to another program or options");
      }
      // An unknown status name makes valueOf throw IllegalArgumentException.
      VmStatus restoredStatus = VmStatus.valueOf(in.readUTF());
      int restoredExit = in.readInt();
      int restoredPc = in.readInt();
      int restoredBase = in.readInt();
      int restoredStackPointer = in.readInt();
      long restoredCycles = in.readLong();
      long restoredPeakHeap = in.readLong();
      long restoredPeakStack = in.readLong();
      // Live usage cannot exceed the buffers: a record claiming more would report peak memory no
      // execution could reach.
      if (restoredPeakHeap < 0 || restoredPeakHeap > memory.size()
          || restoredPeakStack < 0 || restoredPeakStack > memory.size()) {
        throw new IOException(
            "Corrupt peak memory " + restoredPeakHeap + "/" + restoredPeakStack);
      }
      // The frame count may not exceed maxCallDepth.
      int restoredFrameCount = SnapshotCodec.count(in, options.maxCallDepth());
      // At least INITIAL_FRAMES records of storage, so later calls grow it as usual.
      int[] restoredFrames = new int[Math.max(INITIAL_FRAMES, restoredFrameCount) * FRAME_WORDS];
      for (int word = 0; word < restoredFrameCount * FRAME_WORDS; word++) {
        restoredFrames[word] = in.readInt();
      }
      int used = SnapshotCodec.sized(in, Long.BYTES);
      // Registers past the saved prefix start at zero; the array keeps at least INITIAL_REGISTERS
      // slots.
      long[] restoredRegisters = new long[Math.max(INITIAL_REGISTERS, used)];
      for (int index = 0; index < used; index++) {
        restoredRegisters[index] = in.readLong();
      }
      // Memory is parsed here but applied only after validation.
      VmMemory.RestoredState restoredMemory = memory.readState(in);
      int diagnosticCount = SnapshotCodec.count(in, 1 << 20);
      List<Diagnostic> restoredDiagnostics = new ArrayList<>(diagnosticCount);
      for (int index = 0; index < diagnosticCount; index++) {
        restoredDiagnostics.add(SnapshotCodec.readDiagnostic(in));
      }
      Diagnostic restoredFault = in.readBoolean() ? SnapshotCodec.readDiagnostic(in) : null;
      int warnedWords = SnapshotCodec.count(in, 1 << 20);
      long[] warned = new long[warnedWords];
      for (int index = 0; index < warnedWords; index++) {
        warned[index] = in.readLong();
      }
      long restoredRandom = in.readLong();
      int restoredConsoleLength = SnapshotCodec.sized(in, 1);
      // At least 256 bytes of capacity, like a fresh console.
      byte[] restoredConsole = new byte[Math.max(256, restoredConsoleLength)];
      in.readFully(restoredConsole, 0, restoredConsoleLength);
      int stateCount = SnapshotCodec.count(in, 1 << 16);
      Map<String, byte[]> restoredHostState = new LinkedHashMap<>();
      for (int index = 0; index < stateCount; index++) {
        String key = in.readUTF();
        byte[] value = new byte[SnapshotCodec.sized(in, 1)];
        in.readFully(value);
        restoredHostState.put(key, value);
      }
      int restoredPending = in.readInt();
      int restoredLastReturn = in.readInt();
      // ByteArrayInputStream reports exactly the unread bytes, so any leftover means the stream
      // holds more than this layout.
      if (in.available() != 0) {
        throw new IllegalArgumentException("Trailing bytes in snapshot");
      }
      // The control state is checked first, then memory's live frames, before the commit.
      validateControlState(
          restoredStatus,
          restoredPc,
          restoredBase,
          restoredStackPointer,
          restoredFrameCount,
          restoredFrames,
          used,
          restoredPending,
          restoredLastReturn);
      // The restored memory must hold exactly the live frames.
      validateLiveFrames(restoredMemory, restoredFrameCount, restoredFrames);
      // Everything validated: commit as one step, so a failure above leaves the live VM untouched.
      memory.applyState(restoredMemory);
      // The peak heap is set after applyState so the saved high-water mark is what remains.
      memory.restorePeakHeapBytes(restoredPeakHeap);
      peakStackBytes = restoredPeakStack;
      status = restoredStatus;
      exitCode = restoredExit;
      pc = restoredPc;
      frameBase = restoredBase;
      stackPointer = restoredStackPointer;
      cycles = restoredCycles;
      frameCount = restoredFrameCount;
      // The restored arrays replace the live ones outright.
      frames = restoredFrames;
      registers = restoredRegisters;
      diagnostics.clear();
      diagnostics.addAll(restoredDiagnostics);
      fault = restoredFault;
      warnedPcs.clear();
      // Cleared and refilled, so pcs that warned before the snapshot stay silent.
      warnedPcs.or(BitSet.valueOf(warned));
      randomState = restoredRandom;
      consoleBytes = restoredConsole;
      consoleLength = restoredConsoleLength;
      hostState.clear();
      hostState.putAll(restoredHostState);
      pendingDestination = restoredPending;
      lastReturnDestination = restoredLastReturn;
    } catch (IOException e) {
      // IO errors, a truncated stream included, surface as IllegalArgumentException like the other
      // rejections.
      throw new IllegalArgumentException("Corrupt snapshot: " + e.getMessage(), e);
    }
  }

  /** An independent VM resumed from a snapshot of this one, sharing program/table/options. */
  public VirtualMachine fork() {
    // The bindings are passed already resolved, so the copy skips table resolution; its
    // constructor enters a fresh entry frame that restore then replaces.
    List<SyscallTable.@Nullable SyscallBinding> resolved = new ArrayList<>(bindings.length);
    Collections.addAll(resolved, bindings);
    VirtualMachine copy = new VirtualMachine(program, table, options, resolved);
    // The same program and options give the same identity, so the snapshot is accepted.
    copy.restore(snapshot());
    return copy;
  }

  private long nextRandom() {
    // A fixed increment advances the state, then two xor-shift-multiply rounds and a final
    // xor-shift mix it into the output; the state alone determines the sequence.
    randomState += 0x9E3779B97F4A7C15L;
    long z = randomState;
    z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
    z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
    return z ^ (z >>> 31);
  }

  /** Appends to the console; false leaves it untouched when the console limit would be exceeded. */
  private boolean writeConsole(byte[] bytes, int offset, int length) {
    // Compared in long so consoleLength + length cannot wrap; on refusal nothing is written.
    if ((long) consoleLength + length > options.consoleLimitBytes()) {
      return false;
    }
    if (consoleLength + length > consoleBytes.length) {
      // Example: capacity 256 holding 250 bytes, writing 10, grows to 512.
      consoleBytes =
          Arrays.copyOf(consoleBytes, Math.max(consoleBytes.length * 2, consoleLength + length));
    }
    System.arraycopy(bytes, offset, consoleBytes, consoleLength, length);
    consoleLength += length;
    return true;
  }

  /**
   * The reusable context handed to {@link SyscallTable.SyscallBinding}s: argument and result slots
   * live in the current registers, so the hot path allocates nothing. Methods are only valid during
   * the invocation.
   */
  private final class Invocation implements SyscallContext {
    /**
     * Index into registers of argument 0 for the current syscall.
     */
    private int argumentBase;
    private int argumentCount;
    private long result;
    private boolean faulted;
    private boolean halted;
    private boolean suspended;
    private long extraCycles;

    /**
     * Console length at begin, compared on suspension to detect output already written.
     */
    private int consoleLengthAtBegin;
    /**
     * Reused one-byte buffer so single-byte writes allocate nothing.
     */
    private final byte[] single = new byte[1];

    /**
     * Called by run before each syscall; resets every flag so nothing carries over from the
     * previous call.
     */
    void begin(int base, int count) {
      argumentBase = base;
      argumentCount = count;
      result = 0;
      faulted = false;
      halted = false;
      suspended = false;
      extraCycles = 0;
      consoleLengthAtBegin = consoleLength;
    }

    @Override
    public int argumentCount() {
      return argumentCount;
    }

    @Override
    public long argument(int index) {
      // Only the descriptor's declared arguments may be read.
      if (index < 0 || index >= argumentCount) {
        throw new IndexOutOfBoundsException("Argument " + index + " of " + argumentCount);
      }
      // Reads the VM's register field, which growRegisters keeps current.
      return registers[argumentBase + index];
    }

    @Override
    public void result(long value) {
      // run writes this to the destination unless the call faults, halts or suspends.
      result = value;
    }

    @Override
    public VmMemory memory() {
      return memory;
    }

    @Override
    public Span span() {
      // pc is the field run synced before the call, so the span is the syscall's.
      return spanAt(pc);
    }

    @Override
    public VmOptions options() {
      return options;
    }

    @Override
    public void fault(DiagnosticCode code, Object... namesAndValues) {
      fault(Diagnostic.of(code, spanAt(pc), namesAndValues));
    }

    @Override
    public void fault(Diagnostic diagnostic) {
      // Only the first fault of a call is recorded; later ones are ignored.
      if (!faulted) {
        faulted = true;
        fail(diagnostic);
      }
    }

    @Override
    public void memoryFault() {
      fault(memory.faultDiagnostic(spanAt(pc)));
    }

    @Override
    public void warn(Diagnostic diagnostic) {
      // Warnings join diagnostics without stopping the VM.
      diagnostics.add(diagnostic);
    }

    @Override
    public void writeConsole(byte[] bytes, int offset, int length) {
      // A refused write leaves the console untouched and faults with the attempted total: limit
      // 1,000, 995 written and 10 more attempted reports 1,005.
      if (!VirtualMachine.this.writeConsole(bytes, offset, length)) {
        fault(
            DiagnosticCode.OUTPUT_LIMIT_EXCEEDED,
            "limit",
            options.consoleLimitBytes(),
            "attempted",
            (long) consoleLength + length);
      }
    }

    @Override
    public void writeConsole(int byteValue) {
      single[0] = (byte) byteValue;
      writeConsole(single, 0, 1);
    }

    @Override
    public int consoleLength() {
      return consoleLength;
    }

    @Override
    public void halt(int code) {
      // The exit code is set at once; run turns the halted flag into HALTED after the call
      // returns.
      exitCode = code;
      halted = true;
    }

    @Override
    public void suspend() {
      // Only a flag; run acts on it after the call, and throws if cycles were charged or console
      // bytes written first.
      suspended = true;
    }

    @Override
    public long nextRandom() {
      return VirtualMachine.this.nextRandom();
    }

    @Override
    public long cycles() {
      // The VM's count as synced before the call, including the cycle already charged for this
      // syscall.
      return cycles;
    }

    @Override
    public void charge(long cycles) {
      // Non-positive charges are ignored, so a binding cannot refund cycles.
      if (cycles > 0) {
        extraCycles += cycles;
      }
    }

    @Override
    public byte[] hostState(String key) {
      // Same copying as the VM's own hostState accessors.
      byte[] value = hostState.get(key);
      return value == null ? new byte[0] : value.clone();
    }

    @Override
    public void hostState(String key, byte[] value) {
      hostState.put(key, value.clone());
    }
  }
}
