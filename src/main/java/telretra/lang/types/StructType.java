package telretra.lang.types;

/**
 * A struct type, referring to its {@link TagDeclaration}. An incomplete struct type exists when the
 * tag is declared but not yet defined ({@code struct node;} or {@code struct node *next;} for a
 * self-referential definition).
 */
public record StructType(TagDeclaration declaration, Qualifiers qualifiers) implements CType {

    public StructType {
        // Guards against building a struct type over a union or enum declaration.
        if (declaration.kind() != TagDeclaration.Kind.STRUCT) {
            throw new IllegalArgumentException(declaration + " is not a struct");
        }
    }

    public static StructType of(TagDeclaration declaration) {
        return new StructType(declaration, Qualifiers.NONE);
    }

    @Override
    public CType withQualifiers(Qualifiers newQualifiers) {
        return new StructType(declaration, newQualifiers);
    }

    @Override
    public boolean isRecord() {
        return true;
    }

    @Override
    public boolean isComplete() {
        // Changes as the shared declaration is completed, so the same instance can report false
        // and later true.
        return declaration.isComplete();
    }

    @Override
    public boolean isCompatibleWith(CType other) {
        // Nominal: it takes the same declaration instance, so two structs with identical members
        // are still incompatible.
        return other instanceof StructType s && s.declaration == declaration
                && s.qualifiers.equals(qualifiers);
    }

    @Override
    public String toString() {
        return spelling();
    }
}
