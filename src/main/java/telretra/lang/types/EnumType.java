package telretra.lang.types;

/**
 * An enumerated type, referring to its {@link TagDeclaration}. When complete, the enum is
 * compatible with its underlying integer type.
 */
public record EnumType(TagDeclaration declaration, Qualifiers qualifiers) implements CType {

    public EnumType {
        // Guards against building an enum type over a struct or union declaration.
        if (declaration.kind() != TagDeclaration.Kind.ENUM) {
            throw new IllegalArgumentException(declaration + " is not an enum");
        }
    }

    public static EnumType of(TagDeclaration declaration) {
        return new EnumType(declaration, Qualifiers.NONE);
    }

    @Override
    public CType withQualifiers(Qualifiers newQualifiers) {
        return new EnumType(declaration, newQualifiers);
    }

    /**
     * Holds even while the declaration is incomplete, unlike isComplete.
     */
    @Override
    public boolean isInteger() {
        // Incomplete enums count as integer types too.
        return true;
    }

    @Override
    public boolean isComplete() {
        return declaration.isComplete();
    }

    @Override
    public boolean isCompatibleWith(CType other) {
        if (other instanceof EnumType e) {
            // Two enum types match only on the same declaration instance, never by having equal
            // members.
            return e.declaration == declaration && e.qualifiers.equals(qualifiers);
        }
        // An enum is compatible with its (compatible) underlying integer type.
        return declaration.isComplete()
                && other.qualifiers().equals(qualifiers)
                && other.unqualified().isCompatibleWith(declaration.underlyingType().unqualified());
    }

    @Override
    public String toString() {
        return spelling();
    }
}
