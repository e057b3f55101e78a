package telretra.lang.sema;

import java.util.Optional;

import telretra.lang.ast.Attribute;

/**
 * A standard attribute of ISO/IEC 9899:2024 (C23), the attributes Sema interprets.
 *
 * <p>Each standard attribute is named by its plain identifier or by the same identifier wrapped
 * in {@code __} (for instance {@code deprecated} and {@code __deprecated__}); {@code _Noreturn}
 * names {@link #NORETURN} as well. Recognising an attribute never fails: {@linkplain
 * #of(Attribute) an unknown or vendor-prefixed attribute} is simply not a standard attribute.
 *
 * @see VariableSymbol#attributes()
 */
public enum StandardAttribute {
  /** The {@code deprecated} attribute. */
  DEPRECATED("deprecated"),
  /** The {@code fallthrough} attribute. */
  FALLTHROUGH("fallthrough"),
  /** The {@code maybe_unused} attribute. */
  MAYBE_UNUSED("maybe_unused"),
  /** The {@code nodiscard} attribute. */
  NODISCARD("nodiscard"),
  /** The {@code noreturn} attribute. */
  NORETURN("noreturn");

  private final String spelling;

  StandardAttribute(String spelling) {
    this.spelling = spelling;
  }

  /** Returns the plain spelling of this attribute. */
  public String spelling() {
    return spelling;
  }

  /**
   * Returns the standard attribute an attribute names.
   *
   * <p>An attribute with an attribute prefix is never a standard attribute. A name wrapped in
   * {@code __} denotes the standard attribute of the same plain spelling; {@code _Noreturn}
   * denotes {@link #NORETURN}.
   *
   * @param attribute an attribute of a translation unit
   * @return the attribute it names, or {@code Optional.empty()} if it is not a standard one
   */
  public static Optional<StandardAttribute> of(Attribute attribute) {
    // A prefixed attribute is rejected before its name is read, so a name like p::deprecated never
    // counts as standard.
    if (attribute.prefix() != null) {
      return Optional.empty();
    }
    var name = attribute.name().name();
    // The length check leaves "__" and "____" unchanged rather than stripping them to nothing;
    // "__nodiscard__" becomes "nodiscard".
    if (name.startsWith("__") && name.endsWith("__") && name.length() > 4) {
      name = name.substring(2, name.length() - 2);
    }
    // Tested after stripping, so "___Noreturn__" also names NORETURN.
    if (name.equals("_Noreturn")) {
      return Optional.of(NORETURN);
    }
    for (var candidate : values()) {
      if (candidate.spelling.equals(name)) {
        return Optional.of(candidate);
      }
    }
    return Optional.empty();
  }
}
