package telretra.lang.types;

/**
 * A union type. Identity is carried by the shared {@link TagDeclaration}, so two
 * references to {@code union u} — through a pointer, as parameters on both sides of a
 * call — denote the same type and compare equal.
 */
public record UnionType(TagDeclaration declaration, Qualifiers qualifiers) implements CType {
  /**
   * This keeps a struct or enum declaration from being wrapped as a union.
   */
  public UnionType {
    if (declaration.kind() != TagDeclaration.Kind.UNION) {
      throw new IllegalArgumentException(declaration + " is not a union");
    }
  }

  /** A union of the given declaration, with no qualifiers. */
  public static UnionType of(TagDeclaration declaration) {
    return new UnionType(declaration, Qualifiers.NONE);
  }

  @Override
  public CType withQualifiers(Qualifiers newQualifiers) {
    return new UnionType(declaration, newQualifiers);
  }

  @Override
  public boolean isRecord() {
    return true;
  }

  @Override
  public boolean isComplete() {
    return declaration.isComplete();
  }

  @Override
  public boolean isCompatibleWith(CType other) {
    // Compatible only with the very same declaration and equal qualifiers.
    return other instanceof UnionType u && u.declaration == declaration
        && u.qualifiers.equals(qualifiers);
  }

  @Override
  public String toString() {
    return spelling();
  }
}
