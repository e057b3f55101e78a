/*
 * Translates an IR module into a bytecode program by feeding one BytecodeAssembler in a fixed
 * order: source paths, string constants, globals with relocations resolved against a StaticLayout,
 * syscall imports, then one function assembler per IR function. All function assemblers are
 * created before any body is emitted. A FunctionEmitter then fills in each body. It walks the
 * blocks in order, binding a pre-made label per block, and lowers instructions through the static
 * operator-to-opcode helpers. It lowers terminators knowing which block follows. The entry
 * function is set last, just before assembly.
 */
package telretra.lang.emit;

import java.util.List;

import telretra.lang.bytecode.BytecodeAssembler;
import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.ConstantEntry;
import telretra.lang.bytecode.ConstantKind;
import telretra.lang.bytecode.FunctionAssembler;
import telretra.lang.bytecode.GlobalInfo;
import telretra.lang.bytecode.Label;
import telretra.lang.bytecode.Opcode;
import telretra.lang.ir.IrBinaryOp;
import telretra.lang.ir.IrFunction;
import telretra.lang.ir.IrGlobal;
import telretra.lang.ir.IrInstruction;
import telretra.lang.ir.IrMemoryType;
import telretra.lang.ir.IrModule;
import telretra.lang.ir.IrTerminator;
import telretra.lang.ir.IrType;
import telretra.lang.ir.IrUnaryOp;

/**
 * Lowers an {@link IrModule} to a {@link BytecodeProgram}: one
 * {@link FunctionAssembler} per IR function, with a call window reserved
 * after the function's own registers.  Jump targets are resolved by the
 * {@link BytecodeAssembler} through labels; a jump to the physically next
 * block needs no instruction at all, and branches are emitted compactly.
 */
public final class BytecodeEmitter {
    private final IrModule module;
    private final BytecodeAssembler assembler = new BytecodeAssembler();
    /**
     * Holds function assemblers in the order module.functions() lists them; later lookups by IR
     * function index and by entry index assume that order matches the indices.
     */
    private final java.util.List<FunctionAssembler> functions = new java.util.ArrayList<>();

    private BytecodeEmitter(IrModule module) {
        this.module = module;
    }

    /** Lays out the static memory image and emits every function. */
    public static BytecodeProgram emit(IrModule module) {
        return new BytecodeEmitter(module).run();
    }

    private BytecodeProgram run() {
        for (String path : module.sourcePaths()) {
            assembler.source(path);
        }
        for (var string : module.strings()) {
            assembler.constant(new ConstantEntry(string.bytes(), string.alignment(), ConstantKind.STRING));
        }
        var layout = new StaticLayout(module);
        for (var global : module.globals()) {
            assembler.global(globalInfo(global, layout));
        }
        for (var syscall : module.syscalls()) {
            assembler.importSyscall(syscall.name(), syscall.signature(), syscall.argumentCount(), syscall.cost());
        }
        // Each function is sized to its own registers plus its call window; e.g. 10 registers and
        // a window of 4 give 14 registers, with outgoing arguments placed in registers 10 to 13.
        for (var function : module.functions()) {
            functions.add(assembler.function(function.name(), function.parameterCount(),
                    function.registerCount() + windowSize(function)));
        }
        // Bodies are emitted only after every function assembler exists, so the pairing by index
        // works for any function.
        for (var function : module.functions()) {
            new FunctionEmitter(function, functions.get(function.index())).run();
        }
        assembler.entry(functions.get(module.entryFunction()));
        return assembler.assemble();
    }

    /** A global's image with its address relocations resolved. */
    private static GlobalInfo globalInfo(IrGlobal global, StaticLayout layout) {
        // Resolved relocation addresses are written directly into this array before it is handed
        // to GlobalInfo.
        byte[] bytes = global.initialBytes();
        for (var relocation : global.relocations()) {
            // Each relocation overwrites eight bytes at its offset with the resolved address,
            // least significant byte first; e.g. address 0x1010 at offset 8 sets bytes[8] and
            // bytes[9] to 0x10 and bytes[10] to bytes[15] to zero. An offset past the int range
            // throws ArithmeticException; one closer than eight bytes to the end throws
            // ArrayIndexOutOfBoundsException.
            long address = layout.resolve(relocation);
            int offset = Math.toIntExact(relocation.offset());
            for (int i = 0; i < Long.BYTES; i++) {
                bytes[offset + i] = (byte) (address >>> (8 * i));
            }
        }
        // The size is narrowed with toIntExact, so a global larger than the int range fails with
        // ArithmeticException rather than wrapping.
        return new GlobalInfo(global.name(), Math.toIntExact(global.size()), global.alignment(), bytes,
                global.typeSpelling(), global.isConst(), global.declaration());
    }

    /** The register-window size of one function. */
    public static int windowSize(IrFunction function) {
        // The window size is taken as is from the IR function; run adds it to the register count
        // when sizing the function.
        return function.callWindow();
    }

    private static final class FunctionEmitter {
        private final IrFunction function;
        private final FunctionAssembler out;
        /**
         * One label per block, indexed by block index.
         */
        private final Label[] labels;
        /**
         * The window base is the first register after the function's own registers; arguments,
         * call results and the call base all use it.
         */
        private final int window;

        FunctionEmitter(IrFunction function, FunctionAssembler out) {
            this.function = function;
            this.out = out;
            // All labels are created up front so a jump can target a block that is bound later.
            this.labels = new Label[function.blocks().size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = out.label();
            }
            this.window = function.registerCount();
        }

        void run() {
            // Debug and frame metadata (definition span, frame size, local regions, register
            // names) are recorded before any code is emitted.
            out.definedAt(function.span());
            out.frame(Math.toIntExact(function.frameBytes()));
            for (var local : function.locals()) {
                out.region(Math.toIntExact(local.offset()), Math.toIntExact(local.size()),
                        local.name(), local.typeSpelling(), local.declaration(), local.scope());
            }
            for (var name : function.registerNames()) {
                out.registerName(name.register(), name.name(), name.typeSpelling(), name.declaration(),
                        name.scope(), name.initialisedOnly());
            }
            for (var block : function.blocks()) {
                // Passing index + 1 as the following block relies on blocks() listing blocks in
                // index order, since a jump to that block is dropped and control falls through.
                out.bind(labels[block.index()]);
                for (var instruction : block.instructions()) {
                    // Setting the span before each instruction attributes all code it emits,
                    // including argument moves, to that source position.
                    out.at(instruction.span());
                    emit(instruction);
                }
                out.at(block.terminator().span());
                emit(block.terminator(), block.index() + 1);
            }
        }

        // ---- instructions ---------------------------------------------------------------

        private void emit(IrInstruction instruction) {
            switch (instruction) {
                // F32 constants keep the low 32 bits as a raw bit pattern; F64 constants are split
                // into low word then high word, e.g. 1.0 (0x3FF0000000000000) becomes operands 0
                // and 0x3FF00000.
                case IrInstruction.Const(int destination, IrType type, long bits, var _) -> {
                    switch (type) {
                        case I32 -> out.constI32(destination, (int) bits);
                        case I64 -> out.constI64(destination, bits);
                        case F32 -> out.emit(Opcode.CONST_F32, destination, (int) bits);
                        case F64 -> out.emit(Opcode.CONST_F64, destination,
                                (int) bits, (int) (bits >>> 32));
                    }
                }
                case IrInstruction.Move(int destination, var _, int source, var _) -> out.emit(Opcode.MOVE, destination, source);
                case IrInstruction.Binary(int destination, IrBinaryOp op, IrType type, int left, int right, var _) ->
                        out.emit(binaryOpcode(op, type), destination, left, right);
                case IrInstruction.Unary(int destination, IrUnaryOp op, IrType type, int operand, var _) ->
                        out.emit(unaryOpcode(op, type), destination, operand);
                // The opcode is found by the conversion's enum name; a conversion with no opcode
                // of the same name makes valueOf throw IllegalArgumentException.
                case IrInstruction.Convert(int destination, var conversion, int operand, var _) ->
                        out.emit(Opcode.valueOf(conversion.name()), destination, operand);
                case IrInstruction.Load(int destination, IrMemoryType type, boolean signExtend, int address,
                        int offset, var _) ->
                        out.emit(loadOpcode(type, signExtend), destination, address, offset);
                case IrInstruction.Store(IrMemoryType type, int address, int value, int offset, var _) ->
                        out.emit(storeOpcode(type), address, value, offset);
                // The local is addressed by its frame offset, not by its position in the locals
                // list.
                case IrInstruction.LocalAddress(int destination, int local, var _) ->
                        out.emit(Opcode.ADDR_LOCAL, destination,
                                Math.toIntExact(function.locals().get(local).offset()));
                case IrInstruction.GlobalAddress(int destination, int global, var _) ->
                        out.emit(Opcode.ADDR_GLOBAL, destination, global);
                case IrInstruction.StringAddress(int destination, int string, var _) ->
                        out.emit(Opcode.ADDR_CONST, destination, string);
                case IrInstruction.FunctionAddress(int destination, int function, var _) ->
                        out.emit(Opcode.ADDR_FUNCTION, destination, function);
                case IrInstruction.MemoryCopy(int target, int source, int bytes, var _) ->
                        out.emit(Opcode.MEMCPY, target, source, bytes);
                case IrInstruction.MemoryFill(int target, int value, int bytes, var _) ->
                        out.emit(Opcode.MEMSET, target, value, bytes);
                // Arguments are copied into the window first, then the call names the window base
                // so the callee's parameters start there.
                case IrInstruction.Call(int destination, var _, int function, List<Integer> arguments, var _) -> {
                    placeArguments(arguments);
                    out.call(function, window, destination(destination));
                }
                case IrInstruction.IndirectCall(int destination, var _, int callee, List<Integer> arguments, var _) -> {
                    placeArguments(arguments);
                    out.emit(Opcode.CALL_INDIRECT, callee, window, destination(destination));
                }
                case IrInstruction.Syscall(int destination, var _, int syscall, List<Integer> arguments, var _) -> {
                    placeArguments(arguments);
                    out.syscall(syscall, window, destination(destination));
                }
            }
        }

        /**
         * Argument i goes to window + i; e.g. with window 10 and three arguments, moves target
         * registers 10, 11 and 12 in that order.
         */
        private void placeArguments(List<Integer> arguments) {
            for (int i = 0; i < arguments.size(); i++) {
                out.emit(Opcode.MOVE, window + i, arguments.get(i));
            }
        }

        /** A call without a destination register (-1) writes its result into the window. */
        private int destination(int destination) {
            // That is the same register the first argument was moved into.
            return destination == IrInstruction.NONE ? window : destination;
        }

        // ---- terminators ----------------------------------------------------------------

        private void emit(IrTerminator terminator, int nextBlock) {
            switch (terminator) {
                // A jump to the block that follows emits nothing.
                case IrTerminator.Jump(int target, var _) -> {
                    if (target != nextBlock) {
                        out.jump(labels[target]);
                    }
                }
                case IrTerminator.Branch(int condition, int ifTrue, int ifFalse, var _) -> {
                    // A branch needs only one conditional jump when either target follows; e.g.
                    // Branch(c, 3, 5) ending block 4 emits jumpIf c to block 3 and falls through
                    // to 5. Only when neither target follows are two jumps emitted.
                    if (ifFalse == nextBlock) {
                        out.jumpIf(condition, labels[ifTrue]);
                    } else if (ifTrue == nextBlock) {
                        out.jumpIfNot(condition, labels[ifFalse]);
                    } else {
                        out.jumpIf(condition, labels[ifTrue]);
                        out.jump(labels[ifFalse]);
                    }
                }
                case IrTerminator.Switch(int value, List<Integer> caseValues, List<Integer> targets,
                        int defaultTarget, var _) -> {
                    // The case lists are copied into arrays for the assembler; targets must have
                    // at least as many entries as caseValues, or targets.get throws
                    // IndexOutOfBoundsException.
                    var values = new int[caseValues.size()];
                    var labelled = new Label[values.length];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = caseValues.get(i);
                        labelled[i] = labels[targets.get(i)];
                    }
                    out.switchI32(value, values, labelled, labels[defaultTarget]);
                }
                case IrTerminator.Return(int value, var _) -> {
                    // A value of -1 marks a return without a value.
                    if (value == -1) {
                        out.retVoid();
                    } else {
                        out.ret(value);
                    }
                }
                case IrTerminator.Trap(int reason, var _) -> out.emit(Opcode.TRAP, reason);
                case IrTerminator.Unreachable(var _) -> out.emit(Opcode.UNREACHABLE);
            }
        }
    }

    // ---- operator → opcode mapping ----------------------------------------------------------

    static Opcode binaryOpcode(IrBinaryOp op, IrType type) {
        if (op.isWrapping()) {                                     // wrapping operators map to their 64-bit opcode
            return Opcode.valueOf(op.name() + "64");
        }
        // Non-wrapping operators map to the operator name plus a type suffix, e.g. an operator
        // named ADD with type F32 becomes ADD_F32. A wrapping operator named X becomes X64
        // whatever its type. Any name with no matching opcode throws IllegalArgumentException.
        String suffix = switch (type) {
            case I32 -> "_I32";
            case I64 -> "_I64";
            case F32 -> "_F32";
            case F64 -> "_F64";
        };
        return Opcode.valueOf(op.name() + suffix);
    }

    static Opcode unaryOpcode(IrUnaryOp op, IrType type) {
        return switch (type) {
            // For integer types any operator other than NEG maps to NOT; for float types every
            // operator maps to NEG.
            case I32 -> op == IrUnaryOp.NEG ? Opcode.NEG_I32 : Opcode.NOT_I32;
            case I64 -> op == IrUnaryOp.NEG ? Opcode.NEG_I64 : Opcode.NOT_I64;
            case F32 -> Opcode.NEG_F32;
            case F64 -> Opcode.NEG_F64;
        };
    }

    static Opcode loadOpcode(IrMemoryType type, boolean signExtend) {
        return switch (type) {
            // Only the 8- and 16-bit loads have sign- and zero-extending variants; wider loads
            // ignore signExtend.
            case I8 -> signExtend ? Opcode.LOAD_I8_S : Opcode.LOAD_I8_U;
            case I16 -> signExtend ? Opcode.LOAD_I16_S : Opcode.LOAD_I16_U;
            case I32 -> Opcode.LOAD_I32;
            case I64 -> Opcode.LOAD_I64;
            case F32 -> Opcode.LOAD_F32;
            case F64 -> Opcode.LOAD_F64;
        };
    }

    static Opcode storeOpcode(IrMemoryType type) {
        return switch (type) {
            // Stores have no extension variant, so the memory type alone picks the opcode.
            case I8 -> Opcode.STORE_I8;
            case I16 -> Opcode.STORE_I16;
            case I32 -> Opcode.STORE_I32;
            case I64 -> Opcode.STORE_I64;
            case F32 -> Opcode.STORE_F32;
            case F64 -> Opcode.STORE_F64;
        };
    }
}
