package telretra.lang.sema;

import telretra.lang.types.CType;
import telretra.lang.types.NullptrType;

/** The null pointer constant of a pointer type or of the {@code nullptr} type. */
public record NullPointerValue(CType type) implements ConstantValue {

    public NullPointerValue {
        // Qualifiers are stripped before the nullptr check, so a qualified nullptr type is
        // accepted too.
        if (!type.isPointer() && !(type.unqualified() instanceof NullptrType)) {
            throw new IllegalArgumentException("Not a pointer type: " + type);
        }
    }

    @Override
    public boolean isZero() {
        return true;
    }

    @Override
    public String spelling() {
        // The spelling is the same for every pointer type.
        return "nullptr";
    }
}
