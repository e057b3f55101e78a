package telretra.lang.sema;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import telretra.lang.source.Span;
import telretra.lang.types.FunctionType;

/**
 * A function, declared or defined.
 *
 * <p>Every declaration of one function in a scope shares one symbol: later declarations
 * {@linkplain #setType(FunctionType) compose its type}, {@linkplain #addAttributes add
 * attributes} and {@linkplain #markDefined() mark its definition}. Symbols are
 * identity-compared.
 *
 * @see Symbol
 */
public final class FunctionSymbol implements Symbol {
  private final int declarationIndex;
  private final String name;
  private FunctionType type;
  private final Linkage linkage;
  private final Span span;
  private final boolean isInline;
  private boolean isNoreturn;
  private final Set<StandardAttribute> attributes;
  private boolean isDefined;
  private boolean isUsed;

  FunctionSymbol(
      int declarationIndex,
      String name,
      FunctionType type,
      Linkage linkage,
      Span span,
      boolean isInline,
      boolean isNoreturn,
      Set<StandardAttribute> attributes) {
    this.declarationIndex = declarationIndex;
    this.name = name;
    this.type = type;
    this.linkage = linkage;
    this.span = span;
    this.isInline = isInline;
    this.isNoreturn = isNoreturn;
    this.attributes = EnumSet.noneOf(StandardAttribute.class);
    this.attributes.addAll(attributes);
  }

  @Override
  public int declarationIndex() {
    return declarationIndex;
  }

  @Override
  public String name() {
    return name;
  }

  /** Returns the function's type, the composite of its declarations so far. */
  @Override
  public FunctionType type() {
    return type;
  }

  /** Returns the linkage of the function's first declaration. */
  public Linkage linkage() {
    return linkage;
  }

  /** Returns the extent of the function's first declaration. */
  @Override
  public Span span() {
    return span;
  }

  /** Returns whether the function was declared {@code inline}. */
  public boolean isInline() {
    return isInline;
  }

  /** Returns whether any declaration is {@code _Noreturn} or {@code [[noreturn]]}. */
  public boolean isNoreturn() {
    return isNoreturn;
  }

  /** Returns the standard attributes of all declarations so far. */
  public Set<StandardAttribute> attributes() {
    return Collections.unmodifiableSet(attributes);
  }

  /** Returns whether a definition of the function has been seen. */
  public boolean isDefined() {
    return isDefined;
  }

  /** Returns whether any use of the function is recorded. */
  public boolean isUsed() {
    return isUsed;
  }

  /** Marks the function as defined. */
  void markDefined() {
    isDefined = true;
  }

  /** Records a use of the function. */
  void markUsed() {
    isUsed = true;
  }

  /**
   * Replaces the function's type with the composite of a compatible redeclaration.
   *
   * @param newType the type
   */
  void setType(FunctionType newType) {
    type = newType;
  }

  /**
   * Adds the attributes of a redeclaration.
   *
   * @param more the redeclaration's attributes
   * @param noreturn whether the redeclaration is {@code _Noreturn}
   */
  void addAttributes(Set<StandardAttribute> more, boolean noreturn) {
    attributes.addAll(more);
    isNoreturn |= noreturn;
  }

  @Override
  public String toString() {
    return "FunctionSymbol[" + declarationIndex + " " + name + ": " + type + "]";
  }
}
