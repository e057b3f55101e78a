/*
 * Models C void as a record that carries only qualifiers, with VOID as the shared unqualified
 * instance.
 */
package telretra.lang.types;

/** The {@code void} type. */
public record VoidType(Qualifiers qualifiers) implements CType {
  public static final VoidType VOID = new VoidType(Qualifiers.NONE);

  @Override
  public CType withQualifiers(Qualifiers newQualifiers) {
    return new VoidType(newQualifiers);
  }

  @Override
  public boolean isVoid() {
    return true;
  }

  @Override
  public boolean isComplete() {
    return false; // void is never complete
  }

  @Override
  public boolean isCompatibleWith(CType other) {
    // Compatibility needs equal qualifiers, so const void and plain void do not match here.
    return other instanceof VoidType v && v.qualifiers.equals(qualifiers);
  }

  @Override
  public String toString() {
    return spelling();
  }
}
