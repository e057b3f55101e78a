/*
 * Turns C scalar conversions into IR instructions added to the owning function's builder, and
 * returns the register that holds the converted value. `convert` sorts the source and target into
 * pointer, integer or floating kinds and hands off to the private helpers. `widenToI64` and `wrap`
 * are package-visible for other lowering code to call. Each emitted instruction writes a fresh
 * temporary from the function lowering, so callers must use the returned register. Integers are
 * described by `Representation` shapes, and sub-word values are kept sign- or zero-extended to
 * fill their 32- or 64-bit register.
 */
package telretra.lang.lower;

import telretra.lang.ir.IrBinaryOp;
import telretra.lang.ir.IrConversion;
import telretra.lang.ir.IrFunctionBuilder;
import telretra.lang.ir.IrInstruction;
import telretra.lang.ir.IrType;
import telretra.lang.source.Span;
import telretra.lang.types.CType;
import telretra.lang.types.FloatingType;
import telretra.lang.types.NullptrType;

/**
 * Converts scalar values between C types, owning signedness decisions and wrapping for sub-word
 * two's-complement integers.
 */
final class ScalarConversions {
    private final FunctionLowering function;

    private final Representation representation;

    private final IrFunctionBuilder fn;

    /**
     * The representation and builder are read from `function` once, here, so both must already be
     * set when this object is built.
     */
    ScalarConversions(FunctionLowering function) {
        this.function = function;
        this.representation = function.representation;
        this.fn = function.fn;
    }

    /** Converts {@code register} holding a {@code from} value to the {@code to} type's register. */
    int convert(int register, CType from, CType to, Span span) {
        CType source = from.unqualified();
        CType target = to.unqualified();
        // Equal unqualified types, or a void target whose value is discarded, pass the register
        // through with no instruction emitted.
        if (source.equals(target) || target.isVoid()) {
            return register;
        }
        if (target.isRecord()) {
            return register;
        }
        // `nullptr` is grouped with pointers; both sit in I64 registers, so converting pointer to
        // pointer emits nothing.
        boolean sourcePointer = source.isPointer() || source instanceof NullptrType;
        boolean targetPointer = target.isPointer() || target instanceof NullptrType;
        if (targetPointer) {
            if (sourcePointer) {
                return register;
            }
            if (source.isInteger()) {
                // Integer to pointer extends by the source's signedness, so an `int` holding -7
                // becomes 64-bit -7, while a 32-bit unsigned value is zero-extended.
                return widenToI64(register, representation.shape(source), span);
            }
            throw new IllegalStateException("Cannot convert " + source + " to " + target);
        }
        if (target.isInteger()) {
            Representation.IntegerShape targetShape = representation.shape(target);
            if (sourcePointer) {
                // A pointer source is read as an unsigned 64-bit integer, so converting it to
                // `int` emits only `TRUNC_I32`, and converting it to a `char` truncates and then
                // extends 8 bits.
                return integerToInteger(register, new Representation.IntegerShape(64, false, false), targetShape, span);
            }
            if (source.isInteger()) {
                return integerToInteger(register, representation.shape(source), targetShape, span);
            }
            if (source.isFloating()) {
                return floatingToInteger(register, isSingle(source), targetShape, span);
            }
            throw new IllegalStateException("Cannot convert " + source + " to " + target);
        }
        if (target.isFloating()) {
            boolean single = isSingle(target);
            if (source.isInteger()) {
                return integerToFloating(register, representation.shape(source), single, span);
            }
            if (source.isFloating()) {
                boolean sourceSingle = isSingle(source);
                if (sourceSingle == single) {
                    return register;
                }
                // A conversion is emitted only when the two floating types differ in precision.
                return emit(single ? IrConversion.F64_TO_F32 : IrConversion.F32_TO_F64, register, span);
            }
            throw new IllegalStateException("Cannot convert " + source + " to " + target);
        }
        throw new IllegalStateException("Cannot convert " + source + " to " + target);
    }

    /** Extends a 32-bit integer register to a 64-bit one, per the integer's signedness. */
    int widenToI64(int register, Representation.IntegerShape shape, Span span) {
        if (shape.registerBits() == 64) {
            return register;
        }
        return emit(shape.signed() ? IrConversion.SEXT_I32 : IrConversion.ZEXT_I32, register, span);
    }

    /** Brings a register value to the canonical representation of a sub-word integer. */
    int wrap(int register, Representation.IntegerShape shape, Span span) {
        // Widths of exactly 32 or 64 bits already fill their register, so nothing is emitted.
        if (shape.fillsRegister()) {
            return register;
        }
        if (shape.isBool()) {
            return emit(IrConversion.TO_BOOL, register, span);
        }
        // 8- and 16-bit values in a 32-bit register use the dedicated extension conversions; other
        // widths fall through to shifts or a mask.
        if (shape.registerBits() == 32) {
            if (shape.bits() == 8) {
                return emit(shape.signed() ? IrConversion.SEXT_I8 : IrConversion.ZEXT_I8, register, span);
            }
            if (shape.bits() == 16) {
                return emit(shape.signed() ? IrConversion.SEXT_I16 : IrConversion.ZEXT_I16, register, span);
            }
        }
        IrType type = shape.registerType();
        int excess = shape.registerBits() - shape.bits();
        // A signed value is shifted left by `excess` and then arithmetically right, which copies
        // its top bit; for 12 bits in I32, `excess` is 20, so bit 11 fills bits 12 to 31.
        if (shape.signed()) {
            int count = function.temporary();
            fn.emit(new IrInstruction.Const(count, type, excess, span));
            int shifted = function.temporary();
            fn.emit(new IrInstruction.Binary(shifted, IrBinaryOp.SHL, type, register, count, span));
            int result = function.temporary();
            fn.emit(new IrInstruction.Binary(result, IrBinaryOp.SHR_S, type, shifted, count, span));
            return result;
        }
        int mask = function.temporary();
        // An unsigned value keeps its low bits through a mask; 12 bits gives 4095, cast to `int`
        // when the register is I32.
        long bits = shape.bits() == 64 ? -1L : (1L << shape.bits()) - 1L;
        fn.emit(new IrInstruction.Const(mask, type, type == IrType.I32 ? (int) bits : bits, span));
        int result = function.temporary();
        fn.emit(new IrInstruction.Binary(result, IrBinaryOp.AND, type, register, mask, span));
        return result;
    }

    private int integerToInteger(int register, Representation.IntegerShape from, Representation.IntegerShape to, Span span) {
        // Any integer becomes bool through `TO_BOOL`, whatever its width.
        if (to.isBool()) {
            return emit(IrConversion.TO_BOOL, register, span);
        }
        int current = register;
        // The register width is changed first: widened by the source's signedness, or truncated to
        // 32 bits.
        if (from.registerBits() != to.registerBits()) {
            current = to.registerBits() == 64
                ? widenToI64(current, from, span)
                : emit(IrConversion.TRUNC_I32, current, span);
        }
        // `fits` holds when every source value can be represented in the target. Unsigned `char`
        // to `int` fits and emits nothing, while `int` to unsigned `char` does not fit and gets
        // `ZEXT_I8`.
        boolean fits = from.bits() < to.bits()
            ? from.signed() == to.signed()
                || !from.signed()
            : from.bits() == to.bits()
                && from.signed() == to.signed();
        // A bool source holds only 0 or 1, which every target can represent.
        if (fits || from.isBool()) {
            return current;
        }
        return wrap(current, to, span);
    }

    private int integerToFloating(int register, Representation.IntegerShape from, boolean single, Span span) {
        // Only full-width unsigned values need unsigned conversions. A narrower unsigned value is
        // already zero-extended, so `unsigned short` 65535 converts correctly as signed.
        boolean unsigned = !from.signed() && from.fillsRegister();
        IrConversion conversion;
        if (from.registerBits() == 32) {
            conversion = unsigned
                ? single ? IrConversion.U32_TO_F32 : IrConversion.U32_TO_F64
                : single ? IrConversion.I32_TO_F32 : IrConversion.I32_TO_F64;
        } else {
            conversion = unsigned
                ? single ? IrConversion.U64_TO_F32 : IrConversion.U64_TO_F64
                : single ? IrConversion.I64_TO_F32 : IrConversion.I64_TO_F64;
        }
        return emit(conversion, register, span);
    }

    private int floatingToInteger(int register, boolean single, Representation.IntegerShape to, Span span) {
        if (to.isBool()) {
            // Float to bool compares against 0.0 with `NE` instead of using a conversion.
            int zero = function.temporary();
            IrType type = single ? IrType.F32 : IrType.F64;
            fn.emit(new IrInstruction.Const(zero, type, 0L, span));
            int result = function.temporary();
            fn.emit(new IrInstruction.Binary(result, IrBinaryOp.NE, type, register, zero, span));
            return result;
        }
        // Narrow unsigned targets use the signed conversion and are then wrapped to their width;
        // `float` to unsigned `char` emits `F32_TO_I32` and then `ZEXT_I8`.
        boolean unsigned = !to.signed() && to.fillsRegister();
        IrConversion conversion;
        if (to.registerBits() == 32) {
            conversion = unsigned
                ? single ? IrConversion.F32_TO_U32 : IrConversion.F64_TO_U32
                : single ? IrConversion.F32_TO_I32 : IrConversion.F64_TO_I32;
        } else {
            conversion = unsigned
                ? single ? IrConversion.F32_TO_U64 : IrConversion.F64_TO_U64
                : single ? IrConversion.F32_TO_I64 : IrConversion.F64_TO_I64;
        }
        int converted = emit(conversion, register, span);
        return to.fillsRegister() ? converted : wrap(converted, to, span);
    }

    private int emit(IrConversion conversion, int operand, Span span) {
        int result = function.temporary();
        fn.emit(new IrInstruction.Convert(result, conversion, operand, span));
        return result;
    }

    /**
     * Only `float` counts as single precision; every other floating kind takes the F64 paths.
     */
    static boolean isSingle(CType type) {
        return type.unqualified() instanceof FloatingType floating
            && floating.kind() == FloatingType.FloatingKind.FLOAT;
    }
}
