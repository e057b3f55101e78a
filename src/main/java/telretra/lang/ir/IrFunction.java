package telretra.lang.ir;

import java.util.List;

import telretra.lang.source.Span;

/**
 * A lowered function: a control flow graph over symbolic registers, together with its stack frame and register map.
 */
public record IrFunction(int index,
        String name,
        String signature,
        List<IrType> parameterTypes,
        int temporaryBase,
        int registerCount,
        List<IrLocal> locals,
        long frameBytes,
        List<IrRegisterName> registerNames,
        List<IrBlock> blocks,
        Span span,
        IrLinkage linkage) {
    /**
     * Same as the canonical constructor, with linkage defaulting to NONE.
     */
    public IrFunction(int index, String name, String signature, List<IrType> parameterTypes,
            int temporaryBase, int registerCount, List<IrLocal> locals, long frameBytes,
            List<IrRegisterName> registerNames, List<IrBlock> blocks, Span span) {
        this(index, name, signature, parameterTypes, temporaryBase, registerCount, locals, frameBytes, registerNames, blocks, span, IrLinkage.NONE);
    }

    public IrFunction {
        // The copies are taken first so that the checks below and the stored record see the same
        // lists.
        parameterTypes = List.copyOf(parameterTypes);
        locals = List.copyOf(locals);
        registerNames = List.copyOf(registerNames);
        blocks = List.copyOf(blocks);
        // Requires parameter count <= temporaryBase <= registerCount. For example, 2 parameters
        // with temporaryBase 5 and 9 registers is valid, but temporaryBase 1 is not.
        if (parameterTypes.size() > temporaryBase || temporaryBase > registerCount) {
            throw new IllegalArgumentException(
                    "Function " + name + ": " + parameterTypes.size() + " parameters, temporaries from "
                    + temporaryBase + ", " + registerCount + " registers");
        }
        if (frameBytes < 0) {
            throw new IllegalArgumentException("Function " + name + ": negative frame " + frameBytes);
        }
    }

    /** A copy carrying the given {@link #linkage()}. */
    public IrFunction withLinkage(IrLinkage linkage) {
        return new IrFunction(index, name, signature, parameterTypes, temporaryBase, registerCount, locals, frameBytes, registerNames, blocks, span, linkage);
    }

    public int parameterCount() {
        return parameterTypes.size();
    }

    /**
     * The widest argument window any call, indirect call or syscall in this function needs: at least one slot when the function makes any such call, and
     * zero when it makes none.
     */
    public int callWindow() {
        int window = 0;
        for (IrBlock block : blocks) {
            for (IrInstruction instruction : block.instructions()) {
                int arguments = switch (instruction) {
                    case IrInstruction.Call call -> call.arguments().size();
                    case IrInstruction.IndirectCall call -> call.arguments().size();
                    case IrInstruction.Syscall syscall -> syscall.arguments().size();
                    // -1 marks an instruction that needs no window. This keeps it distinct from a
                    // call with zero arguments.
                    default -> -1;
                };
                if (arguments >= 0) {
                    // A zero-argument call still reserves one slot. Calls with 0 and 3 arguments
                    // give 3, and a lone 0-argument call gives 1.
                    window = Math.max(window, Math.max(1, arguments));
                }
            }
        }
        return window;
    }
}
