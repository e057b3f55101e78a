package telretra.lang.types;

/**
 * A pointer. The qualifiers written directly on the pointer ({@code const} in {@code int * const p}) live
 * here, separately from the pointee's qualifiers.
 */
public record PointerType(CType pointee, Qualifiers qualifiers) implements CType {

    /** Returns a pointer to {@code pointee} with no qualifiers on the pointer itself. */
    public static PointerType to(CType pointee) {
        return new PointerType(pointee, Qualifiers.NONE);
    }

    @Override
    public CType withQualifiers(Qualifiers newQualifiers) {
        // Replaces only the pointer's own qualifiers; the pointee's qualifiers are kept.
        return new PointerType(pointee, newQualifiers);
    }

    @Override
    public boolean isPointer() {
        return true;
    }

    @Override
    public boolean isScalar() {
        return true;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    /** Whether this points to {@code void}. */
    public boolean isVoidPointer() {
        return pointee.isVoid();
    }

    /** Whether this points to a function. */
    public boolean isFunctionPointer() {
        return pointee.isFunction();
    }

    @Override
    public boolean isCompatibleWith(CType other) {
        // Pointer qualifiers must match exactly; pointee qualifiers are matched by the pointee's
        // own check.
        return other instanceof PointerType p && p.qualifiers.equals(qualifiers)
                && p.pointee.isCompatibleWith(pointee);
    }

    @Override
    public String toString() {
        return spelling();
    }
}
