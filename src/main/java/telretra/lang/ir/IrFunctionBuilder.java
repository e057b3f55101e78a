package telretra.lang.ir;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/**
 * Accumulates the blocks, locals and register names of one lowered function, and assembles the resulting {@link IrFunction}.
 *
 * <p>The builder tracks a <em>current block</em> to which {@link #emit(IrInstruction)} appends. {@link #switchTo(int)} makes another block current, so code
 * can emit into several blocks in turn. A block is forbidden to receive an instruction after its terminator; doing so throws.
 *
 * <p>Frame layout keeps a red zone: each local is placed at least {@value #RED_ZONE} bytes above the frame cursor, and the total is rounded up to a
 * multiple of 16.
 */
public final class IrFunctionBuilder {
    /** The reserved red zone below the locals, in bytes. */
    public static final int RED_ZONE = 16;

    private final int index;
    private final String name;
    private final String signature;
    private final List<IrType> parameterTypes;
    private final Span span;

    private final List<BlockUnderConstruction> blocks = new ArrayList<>();
    private final List<IrLocal> locals = new ArrayList<>();
    private final List<IrRegisterName> registerNames = new ArrayList<>();
    // Registers whose first write is their declaration's own initialiser; build() flags those written exactly once.
    private final BitSet initialisedByDeclaration = new BitSet();

    private long frameCursor;
    /**
     * Stays -1 only until the constructor has created the entry block.
     */
    private int current = -1;

    /**
     * Creates a builder whose current block is the function's entry block.
     *
     * @param index          the function's index
     * @param name           the function's symbol name
     * @param signature      the function's signature
     * @param parameterTypes the parameter types
     * @param span           the whole declaration
     */
    public IrFunctionBuilder(int index, String name, String signature, List<IrType> parameterTypes, Span span) {
        this.index = index;
        this.name = name;
        this.signature = signature;
        this.parameterTypes = List.copyOf(parameterTypes);
        this.span = span;
        // The entry block is always index 0, and dropCurrentBlockIfDead never removes it.
        newBlock();
        this.current = 0;
    }

    public int index() {
        return index;
    }

    public String name() {
        return name;
    }

    /** Adds a block and returns its index; the block is empty and not terminated. */
    public int newBlock() {
        blocks.add(new BlockUnderConstruction());
        return blocks.size() - 1;
    }

    public int currentBlock() {
        return current;
    }

    /** Makes {@code block} the current block. */
    public void switchTo(int block) {
        // block() throws on an out-of-range index before current is changed.
        block(block);
        current = block;
    }

    /** Whether the current block already has its terminator. */
    public boolean isTerminated() {
        return block(current).terminator != null;
    }

    /**
     * Appends {@code instruction} to the current block.
     *
     * @throws IllegalStateException if the current block is terminated
     */
    public void emit(IrInstruction instruction) {
        BlockUnderConstruction block = block(current);
        if (block.terminator != null) {
            throw new IllegalStateException("Block " + current + " of " + name
                    + " is terminated; cannot emit " + instruction);
        }
        block.instructions.add(instruction);
    }

    /**
     * Closes the current block with its terminator.
     *
     * @throws IllegalStateException if the current block is already terminated
     */
    public void terminate(IrTerminator terminator) {
        BlockUnderConstruction block = block(current);
        if (block.terminator != null) {
            throw new IllegalStateException("Block " + current + " of " + name + " is already terminated");
        }
        block.terminator = terminator;
    }

    /**
     * Discards the current block when it is the most recently added one, not the entry block, still empty of instructions and unterminated, and no
     * terminator targets it; the previous block then becomes current. Returns whether the block was dropped.
     */
    public boolean dropCurrentBlockIfDead() {
        BlockUnderConstruction block = block(current);
        // Only the last block may go, so every other block keeps its index and terminator targets
        // stay valid.
        if (current != blocks.size() - 1 || current == 0 || block.terminator != null || !block.instructions.isEmpty()) {
            return false;
        }
        for (BlockUnderConstruction other : blocks) {
            IrTerminator terminator = other.terminator;
            // A block that some terminator targets must stay. Removing it would leave that target
            // index pointing past the end.
            if (terminator != null && terminator.successors().contains(current)) {
                return false;
            }
        }
        blocks.remove(current);
        // The dropped block was the last one, so the previous index is the preceding block. That
        // block may already be terminated.
        current--;
        return true;
    }

    // --------- locals ---------

    /**
     * Allocates a stack slot for a named local variable or a compiler temporary, placing it after the previous slot and the red zone, honouring its
     * alignment.
     *
     * @return the slot's index
     */
    public int addLocal(String localName, String typeSpelling, long size, int alignment, Span declaration, Span scope) {
        // For example, with cursor 0 and alignment 8 the offset is 16. After a 4-byte local the
        // cursor is 20, and the next 8-aligned local lands at align(36, 8) = 40.
        long offset = align(frameCursor + RED_ZONE, alignment);
        IrLocal local = new IrLocal(locals.size(), localName, typeSpelling, offset, size, alignment, declaration, scope);
        locals.add(local);
        // The cursor marks the end of the last slot, so every new slot begins with its own
        // red-zone gap.
        frameCursor = offset + size;
        return local.index();
    }

    /** A local with no scope span of its own. */
    public int addLocal(String localName, String typeSpelling, long size, int alignment, Span declaration) {
        return addLocal(localName, typeSpelling, size, alignment, declaration, Span.NONE);
    }

    public List<IrLocal> locals() {
        // This returns a snapshot, so later addLocal calls do not show up in it.
        return List.copyOf(locals);
    }

    /** The frame size rounded up to a multiple of 16, or zero when there are no locals. */
    public long frameBytes() {
        // For example, a cursor of 44 gives align(60, 16) = 64, keeping a red zone above the last
        // local too. With no locals the result is 0 rather than 16.
        return locals.isEmpty() ? 0 : align(frameCursor + RED_ZONE, RED_ZONE);
    }

    // --------- register name records ---------

    /** Records that {@code register} holds the variable {@code variable} over {@code scope}. */
    public void nameRegister(int register, String variable, String typeSpelling, IrType type,
                             Span declaration, Span scope) {
        registerNames.add(new IrRegisterName(register, variable, typeSpelling, type, declaration, scope));
    }

    /** Records a variable's register together with the spelling of its declaration. */
    public void nameRegister(int register, String variable, String typeSpelling, IrType type, Span declaration,
                             Span scope, String declarationSpelling) {
        registerNames.add(new IrRegisterName(register, variable, typeSpelling, type, declaration, scope, false,
                declarationSpelling));
    }

    /** Declares {@code register}'s first write as its declaration's own initialiser, settled when the function is built. */
    public void initialisedByDeclaration(int register) {
        initialisedByDeclaration.set(register);
    }

    // --------- assembly ---------

    /**
     * Assembles the {@link IrFunction}.
     *
     * @param temporaryBase the first temporary register
     * @param registerCount the total register count
     * @throws IllegalStateException if some block has no terminator
     */
    public IrFunction build(int temporaryBase, int registerCount) {
        List<IrBlock> built = new ArrayList<>(blocks.size());
        for (int position = 0; position < blocks.size(); position++) {
            BlockUnderConstruction block = block(position);
            IrTerminator terminator = block.terminator;
            if (terminator == null) {
                throw new IllegalStateException("Block " + position + " of " + name + " is not terminated");
            }
            // IrBlock copies the instruction list, so the built function is unaffected by anything
            // emitted afterwards.
            built.add(new IrBlock(position, block.instructions, terminator));
        }
        IrFunction function = new IrFunction(index, name, signature, parameterTypes, temporaryBase, registerCount,
                locals, frameBytes(), registerNames, built, span);
        // The read-before-write analysis runs only when at least one register was declared
        // initialised.
        return initialisedByDeclaration.isEmpty() ? function : flagInitialisedOnly(function);
    }

    /**
     * Sets {@link IrRegisterName#initialisedOnly()} on every register initialised by its declaration that is written exactly once and never read before that
     * write.
     */
    private IrFunction flagInitialisedOnly(IrFunction function) {
        BitSet written = new BitSet();
        BitSet rewritten = new BitSet();
        for (IrBlock block : function.blocks()) {
            for (IrInstruction instruction : block.instructions()) {
                int destination = instruction.destination();
                // A negative destination means the instruction writes no register.
                if (destination < 0) {
                    continue;
                }
                // Writes are counted statically across all blocks, regardless of control flow. A
                // single write inside a loop still counts once.
                if (written.get(destination)) {
                    rewritten.set(destination);
                } else {
                    written.set(destination);
                }
            }
        }
        // Cloning leaves the builder's set intact, so calling build() again gives the same flags.
        BitSet flags = (BitSet) initialisedByDeclaration.clone();
        flags.and(written);
        flags.andNot(rewritten);
        // Registers reported by the read-before-write analysis lose the flag even when written
        // exactly once.
        flags.andNot(UninitializedReadAnalysis.readBeforeWritten(function));
        List<IrRegisterName> flagged = new ArrayList<>(registerNames.size());
        for (IrRegisterName registerName : registerNames) {
            flagged.add(flags.get(registerName.register())
                    ? registerName.withInitialisedOnly(true) : registerName);
        }
        // Blocks, frame and register counts pass through unchanged; only the register names
        // differ.
        return new IrFunction(index, name, signature, parameterTypes, function.temporaryBase(),
                function.registerCount(), locals, function.frameBytes(), flagged, function.blocks(), span);
    }

    private BlockUnderConstruction block(int position) {
        // A bad index raises IllegalArgumentException, whereas terminator misuse raises
        // IllegalStateException.
        if (position < 0 || position >= blocks.size()) {
            throw new IllegalArgumentException("No block " + position + " in " + name);
        }
        return blocks.get(position);
    }

    private static long align(long value, long alignment) {
        // Rounds up to a multiple of alignment, which must be positive; 0 throws
        // ArithmeticException. For example, align(36, 8) = 40, and aligned values are unchanged.
        return ((value + alignment - 1) / alignment) * alignment;
    }

    /** A block being filled in; finished blocks are {@link IrBlock} records. */
    private static final class BlockUnderConstruction {
        final List<IrInstruction> instructions = new ArrayList<>();
        @Nullable IrTerminator terminator;
    }
}
