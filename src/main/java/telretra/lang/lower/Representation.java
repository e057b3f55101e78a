package telretra.lang.lower;

import telretra.lang.ir.IrMemoryType;
import telretra.lang.ir.IrType;
import telretra.lang.types.ArrayType;
import telretra.lang.types.BitIntType;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.EnumType;
import telretra.lang.types.FloatingType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.IntegerType;
import telretra.lang.types.NullptrType;
import telretra.lang.types.PointerType;
import telretra.lang.types.StructType;
import telretra.lang.types.UnionType;
import telretra.lang.types.VoidType;

/**
 * Derives register and memory representations for C types from the data layout.
 */
final class Representation {
    /**
     * Sizes, alignment and signedness all come from this layout, so every derived width follows
     * the target's type sizes.
     */
    private final DataLayout layout;

    Representation(DataLayout layout) {
        this.layout = layout;
    }

    /** Returns the register type carrying {@code type}'s scalar representation. */
    IrType registerType(CType type) {
        return switch (type.unqualified()) {
            // Integer kinds of up to 4 bytes are carried in I32 and wider kinds in I64; the range
            // of the kind itself is kept by IntegerShape, not by the register.
            case IntegerType integer -> integer.kind().size() <= 4 ? IrType.I32 : IrType.I64;
            case BitIntType bitInt -> bitInt.width() <= 32 ? IrType.I32 : IrType.I64;
            // An enum has no register of its own and is carried exactly like its declared
            // underlying type.
            case EnumType enumType -> registerType(enumType.declaration().underlyingType());
            case FloatingType floating -> floating.kind() == FloatingType.FloatingKind.FLOAT
                ? IrType.F32
                : IrType.F64;
            // Pointers, nullptr, arrays and functions are all carried as 64-bit addresses.
            case PointerType pointer -> IrType.I64;
            case NullptrType nullptr -> IrType.I64;
            case ArrayType array -> IrType.I64;
            case FunctionType function -> IrType.I64;
            case VoidType voidType -> throw new IllegalArgumentException("void has no register type");
            case StructType struct -> throw new IllegalArgumentException("Aggregates have no register type");
            case UnionType union -> throw new IllegalArgumentException("Aggregates have no register type");
        };
    }

    /** Returns the memory access width for a scalar's in-memory representation. */
    IrMemoryType memoryType(CType type) {
        CType concrete = type.unqualified();
        // Floating types are checked before the size switch, because a 4-byte float would
        // otherwise get the integer I32 width; every kind but FLOAT uses F64.
        if (concrete instanceof FloatingType floating) {
            return floating.kind() == FloatingType.FloatingKind.FLOAT ? IrMemoryType.F32 : IrMemoryType.F64;
        }
        // Only sizes 1, 2, 4 and 8 have an access width; aggregates and other sizes throw.
        return switch ((int) layout.sizeOf(concrete)) {
            case 1 -> IrMemoryType.I8;
            case 2 -> IrMemoryType.I16;
            case 4 -> IrMemoryType.I32;
            case 8 -> IrMemoryType.I64;
            default -> throw new IllegalArgumentException("No memory width for " + type);
        };
    }

    /** Returns whether an integer must be sign-extended when loaded from memory. */
    boolean loadsSigned(CType type) {
        CType concrete = type.unqualified();
        return concrete.isInteger() && layout.isSigned(concrete);
    }

    /** Describes how an integer value is held in its register. */
    IntegerShape shape(CType type) {
        CType concrete = type.unqualified();
        if (concrete instanceof IntegerType integer && integer.isBool()) {
            // Bool is 1 unsigned bit and is flagged so that wrapping normalises it to 0 or 1
            // instead of masking it.
            return new IntegerShape(1, false, true);
        }
        return new IntegerShape(layout.bitsOf(concrete), layout.isSigned(concrete), false);
    }

    long sizeOf(CType type) {
        return layout.sizeOf(type);
    }

    int alignmentOf(CType type) {
        return layout.alignmentOf(type);
    }

    DataLayout layout() {
        return layout;
    }

    /** Register shape of an integer. */
    record IntegerShape(int bits, boolean signed, boolean isBool) {
        /** Bit width of the register holding this value: 32 for widths up to 32 bits, 64 otherwise. */
        int registerBits() {
            // For example, a 16-bit short uses 32 and a 40-bit _BitInt uses 64.
            return bits <= 32 ? 32 : 64;
        }

        IrType registerType() {
            return bits <= 32 ? IrType.I32 : IrType.I64;
        }

        /** Whether the value fills its register exactly, so no wrapping is needed. */
        boolean fillsRegister() {
            // A 1-bit bool is never a filled register, so it always goes through wrapping.
            return bits == 32 || bits == 64;
        }
    }
}
