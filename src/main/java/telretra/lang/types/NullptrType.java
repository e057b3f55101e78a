package telretra.lang.types;

/**
 * The type of the {@code nullptr} constant (C23, {@code nullptr_t}). It is a scalar type.
 */
public record NullptrType(Qualifiers qualifiers) implements CType {

    public static final NullptrType NULLPTR = new NullptrType(Qualifiers.NONE);

    @Override
    public CType withQualifiers(Qualifiers newQualifiers) {
        return new NullptrType(newQualifiers);
    }

    @Override
    public boolean isScalar() {
        return true;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public boolean isCompatibleWith(CType other) {
        // Only another nullptr_t with identical qualifiers; never compatible with a pointer type.
        return other instanceof NullptrType n && n.qualifiers.equals(qualifiers);
    }

    @Override
    public String toString() {
        return spelling();
    }
}
