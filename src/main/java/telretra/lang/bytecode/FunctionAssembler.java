/*
 * Builds the code words for one function in a local PC space that starts at zero, together with
 * its debug metadata, and then copies them into a shared program array at a chosen entry PC.
 * Instructions are appended word by word to a list, and the index of every operand word that holds
 * a PC is recorded so that layOut can shift it by the entry PC. Labels let jumps name targets that
 * are not yet known: each unbound reference leaves a pending operand that bind patches later.
 * layOut must run after every label is bound, or it throws.
 */
package telretra.lang.bytecode;

import java.util.ArrayList;
import java.util.List;

import telretra.compat.RuntimeCompat;
import telretra.lang.source.Span;

/** Assembles one function with local PC operands that are relocated when laid out. */
public final class FunctionAssembler {
  private final int index;
  private final String name;
  private final int parameterCount;
  private final int registerCount;
  /**
   * Opcode and operand words in emission order; its size is always the next local PC.
   */
  private final List<Integer> code = new ArrayList<Integer>();
  /**
   * Indexes into code of words that hold local PCs. For example, a jump target word bound to local
   * 10 in a function laid out at entry 100 becomes 110.
   */
  private final List<Integer> relocations = new ArrayList<Integer>();
  private final List<Label> labels = new ArrayList<Label>();
  private final List<FrameRegion> regions = new ArrayList<FrameRegion>();
  private final List<RegisterDebugInfo> registerDebug = new ArrayList<RegisterDebugInfo>();
  /**
   * Entries pair the local PC where an instruction starts with its span, and one is added only
   * when the span differs from the last one recorded.
   */
  private final List<SpanTable.SpanEntry> spans = new ArrayList<SpanTable.SpanEntry>();
  private int frameBytes;
  /**
   * Applies to every instruction started after it is set, until at is called again.
   */
  private Span currentSpan = Span.NONE;
  private Span definition = Span.NONE;

  FunctionAssembler(final int index, final String name,
      final int parameterCount, final int registerCount) {
    this.index = index;
    this.name = name;
    this.parameterCount = parameterCount;
    this.registerCount = registerCount;
  }

  /** Returns the function index. */
  public int index() {
    return index;
  }

  /** Returns the function name. */
  public String name() {
    return name;
  }

  /** Returns the next local PC. */
  public int pc() {
    return code.size();
  }

  /** Sets the frame size. */
  public FunctionAssembler frame(final int bytes) {
    frameBytes = bytes;
    return this;
  }

  /** Adds a full frame debug region with a declaration span. Its scope is unknown. */
  public FunctionAssembler region(final int offset, final int size,
      final String regionName, final String typeSpelling,
      final Span declaration) {
    return region(offset, size, regionName, typeSpelling, declaration, Span.NONE);
  }

  /** Adds a full frame debug region with a declaration span and lexical scope. */
  public FunctionAssembler region(final int offset, final int size,
      final String regionName, final String typeSpelling,
      final Span declaration, final Span scope) {
    regions.add(new FrameRegion(
        offset, size, regionName, typeSpelling, declaration, scope));
    return this;
  }

  /** Adds a full frame debug region when the declaration span is unavailable. */
  public FunctionAssembler region(final int offset, final int size,
      final String regionName, final String typeSpelling) {
    return region(offset, size, regionName, typeSpelling, Span.NONE);
  }

  /** Adds source-variable metadata for a register. */
  public FunctionAssembler registerName(final int register, final String variable,
      final String typeSpelling, final Span declaration) {
    return registerName(register, variable, typeSpelling, declaration, Span.NONE);
  }

  /** Adds source-variable metadata for a register with an unknown effective start. */
  public FunctionAssembler registerName(final int register, final String variable,
      final String typeSpelling, final Span declaration, final Span scope) {
    return registerName(register, variable, typeSpelling, declaration, scope, false);
  }

  /** Adds source-variable metadata for a register with an explicit effective start. */
  public FunctionAssembler registerName(final int register, final String variable,
      final String typeSpelling, final Span declaration, final Span scope,
      final boolean initialisedOnly) {
    registerDebug.add(new RegisterDebugInfo(
        register, variable, typeSpelling, declaration, scope, initialisedOnly));
    return this;
  }

  /** Adds source-variable metadata when declaration and scope are unknown. */
  public FunctionAssembler registerName(final int register, final String variable,
      final String typeSpelling) {
    return registerName(register, variable, typeSpelling, Span.NONE);
  }

  /** Sets the function definition span. */
  public FunctionAssembler definedAt(final Span span) {
    definition = span;
    return this;
  }

  /** Sets the source span recorded for the following instructions. */
  public FunctionAssembler at(final Span span) {
    currentSpan = span;
    return this;
  }

  /** Creates an unbound label. */
  public Label label() {
    final Label result = new Label(this);
    labels.add(result);
    return result;
  }

  /** Binds a label to the next local PC. */
  public FunctionAssembler bind(final Label label) {
    checkOwner(label);
    // Passing the code list lets the label overwrite operands that referenced it before it was
    // bound.
    label.bind(code.size(), code);
    return this;
  }

  /** Emits a fixed-length instruction. */
  public FunctionAssembler emit(final Opcode opcode, final int... operands) {
    // A variable-length opcode has no fixed operand count, so this path cannot check or lay it
    // out.
    if (opcode.isVariableLength())
      throw new IllegalArgumentException("Use switchI32 to emit " + opcode);
    // fixedLength includes the opcode word itself, hence the minus one.
    if (operands.length != opcode.fixedLength() - 1)
      throw new IllegalArgumentException(opcode + " takes "
          + (opcode.fixedLength() - 1) + " operand words, got "
          + operands.length);
    startInstruction();
    code.add(opcode.word());
    // Operands are consumed in order across kinds, so a two-word kind takes two consecutive array
    // entries.
    int next = 1;
    for (final OperandKind kind : opcode.operands()) {
      // The recorded index is that of the PC operand's first word, taken before the word is added.
      if (kind == OperandKind.PC)
        relocations.add(code.size());
      for (int word = 0; word < kind.words(); word++)
        code.add(operands[next++ - 1]);
    }
    return this;
  }

  /** Emits const_i32. */
  public FunctionAssembler constI32(final int rd, final int value) {
    return emit(Opcode.CONST_I32, rd, value);
  }

  /** Emits const_i64. */
  public FunctionAssembler constI64(final int rd, final long value) {
    // The low 32 bits come first, then the high bits. For example, 0x100000002 emits 2 and then 1.
    return emit(Opcode.CONST_I64, rd, (int) value, (int) (value >>> 32));
  }

  /** Emits const_f32. */
  public FunctionAssembler constF32(final int rd, final float value) {
    // Raw bits are used so that NaN payloads are kept exactly.
    return emit(Opcode.CONST_F32, rd, Float.floatToRawIntBits(value));
  }

  /** Emits const_f64. */
  public FunctionAssembler constF64(final int rd, final double value) {
    return constI64WithOpcode(Opcode.CONST_F64, rd,
        Double.doubleToRawLongBits(value));
  }

  /** Emits an unconditional jump. */
  public FunctionAssembler jump(final Label target) {
    checkOwner(target);
    startInstruction();
    code.add(Opcode.JUMP.word());
    addTarget(target);
    return this;
  }

  /** Emits jump.if. */
  public FunctionAssembler jumpIf(final int rs, final Label target) {
    return conditionalJump(Opcode.JUMP_IF, rs, target);
  }

  /** Emits jump.ifnot. */
  public FunctionAssembler jumpIfNot(final int rs, final Label target) {
    return conditionalJump(Opcode.JUMP_IFNOT, rs, target);
  }

  /** Emits a switch_i32 instruction. */
  public FunctionAssembler switchI32(final int rs, final int[] values,
      final Label[] targets, final Label defaultTarget) {
    if (values.length != targets.length)
      throw new IllegalArgumentException(values.length + " case values for "
          + targets.length + " targets");
    for (final Label target : targets)
      checkOwner(target);
    checkOwner(defaultTarget);
    startInstruction();
    // Layout is opcode, register, case count, then a value and target word per case, and finally
    // the default target, for 4 + 2n words.
    code.add(Opcode.SWITCH_I32.word());
    code.add(rs);
    code.add(values.length);
    for (int entry = 0; entry < values.length; entry++) {
      code.add(values[entry]);
      addTarget(targets[entry]);
    }
    addTarget(defaultTarget);
    return this;
  }

  /** Emits call. */
  public FunctionAssembler call(final int function, final int rargs,
      final int rd) {
    return emit(Opcode.CALL, function, rargs, rd);
  }

  /** Emits syscall. */
  public FunctionAssembler syscall(final int syscall, final int rargs,
      final int rd) {
    return emit(Opcode.SYSCALL, syscall, rargs, rd);
  }

  /** Emits ret. */
  public FunctionAssembler ret(final int rs) {
    return emit(Opcode.RET, rs);
  }

  /** Emits ret.void. */
  public FunctionAssembler retVoid() {
    return emit(Opcode.RET_VOID);
  }

  int parameterCount() {
    return parameterCount;
  }

  int registerCount() {
    return registerCount;
  }

  int frameBytes() {
    return frameBytes;
  }

  List<FrameRegion> regions() {
    return regions;
  }

  List<RegisterDebugInfo> registerDebug() {
    return registerDebug;
  }

  Span definition() {
    return definition;
  }

  int codeLength() {
    return code.size();
  }

  FunctionInfo layOut(final int[] target, final int entryPc) {
    // An unbound label would leave its pending operands at -1, which relocation would turn into
    // entryPc - 1.
    for (final Label label : labels)
      if (!label.isBound())
        throw new IllegalStateException("Function " + name
            + " has an unbound label");
    // The target array must have room for codeLength words from entryPc, or an index exception is
    // thrown part way through copying.
    for (int position = 0; position < code.size(); position++)
      target[entryPc + position] = code.get(position);
    // Runs after the copy because the list keeps local PCs. The assembler stays unchanged, so a
    // later layOut at a different entry starts again from local values.
    for (final int relocation : relocations)
      target[entryPc + relocation] += entryPc;
    final List<SpanTable.SpanEntry> relocated =
        new ArrayList<SpanTable.SpanEntry>(spans.size());
    // Span PCs are local too and are shifted by the same entry PC.
    for (final SpanTable.SpanEntry entry : spans)
      relocated.add(new SpanTable.SpanEntry(entry.pc() + entryPc, entry.span()));
    // The region and register lists are passed as they are, and the FunctionInfo constructor
    // copies them.
    return new FunctionInfo(name, entryPc, code.size(), registerCount,
        parameterCount, frameBytes, regions, new SpanTable(relocated),
        registerDebug, definition);
  }

  private FunctionAssembler constI64WithOpcode(final Opcode opcode,
      final int rd, final long bits) {
    return emit(opcode, rd, (int) bits, (int) (bits >>> 32));
  }

  private FunctionAssembler conditionalJump(final Opcode opcode, final int rs,
      final Label target) {
    checkOwner(target);
    startInstruction();
    code.add(opcode.word());
    code.add(rs);
    addTarget(target);
    return this;
  }

  private void addTarget(final Label target) {
    // The index is the slot the target word is about to fill. The same index goes to reference, so
    // an unbound label can patch exactly that slot.
    relocations.add(code.size());
    code.add(target.reference(code.size()));
  }

  private void checkOwner(final Label label) {
    // A label from another assembler is bound in a different local PC space, so its position would
    // be meaningless here.
    if (label.owner() != this)
      throw new IllegalArgumentException("Label belongs to function "
          + label.owner().name());
  }

  private void startInstruction() {
    // Before any entry exists, the previous span counts as NONE, so instructions emitted while the
    // span is still NONE add no entry.
    final Span previous =
        spans.isEmpty() ? Span.NONE : RuntimeCompat.getLast(spans).span();
    // Consecutive instructions with an equal span share one entry, which keeps the table to one
    // entry per change.
    if (!currentSpan.equals(previous))
      spans.add(new SpanTable.SpanEntry(code.size(), currentSpan));
  }
}
