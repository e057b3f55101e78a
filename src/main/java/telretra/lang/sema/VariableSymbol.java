package telretra.lang.sema;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;
import telretra.lang.types.CType;

/**
 * A named variable: an object, parameter, or constexpr-declared object.
 *
 * <p>A variable symbol records whether it has {@linkplain #isDefinition() been defined}, its
 * {@linkplain #storageDuration() storage duration}, its {@linkplain #isParameter()
 * parameterhood}, its {@linkplain #constantValue() constant value}, and whether it has
 * {@linkplain #isUsed() been used} or {@linkplain #isAddressTaken() had its address taken}.
 *
 * <p>Symbols are identity-compared and their mutable state (the {@linkplain #markUsed() usage
 * facts} and the {@linkplain #markDefinition() definition status}) is set by Sema.
 *
 * @see Symbol
 */
public final class VariableSymbol implements Symbol {
  private final int declarationIndex;
  private final String name;
  /**
   * Not final: setType may later replace the declared type with a completed one.
   */
  private CType type;
  private final StorageDuration storageDuration;
  private final Linkage linkage;
  private final Span span;
  private final boolean isParameter;
  private final boolean isConstexpr;
  private final Set<StandardAttribute> attributes;
  /**
   * These four fields change after construction, through the package-private setters only.
   */
  private boolean isDefinition;
  private @Nullable ConstantValue constantValue;
  private boolean isUsed;
  private boolean isAddressTaken;

  VariableSymbol(
      int declarationIndex,
      String name,
      CType type,
      StorageDuration storageDuration,
      Linkage linkage,
      Span span,
      boolean isParameter,
      boolean isConstexpr,
      boolean isDefinition,
      Set<StandardAttribute> attributes) {
    this.declarationIndex = declarationIndex;
    this.name = name;
    this.type = type;
    this.storageDuration = storageDuration;
    this.linkage = linkage;
    this.span = span;
    this.isParameter = isParameter;
    this.isConstexpr = isConstexpr;
    this.isDefinition = isDefinition;
    // Filling an empty EnumSet accepts an empty attribute set, which EnumSet.copyOf rejects for a
    // collection that is not an EnumSet.
    var copy = EnumSet.noneOf(StandardAttribute.class);
    copy.addAll(attributes);
    // The private copy keeps later changes to the caller's set out of the symbol.
    this.attributes = Collections.unmodifiableSet(copy);
  }

  @Override
  public int declarationIndex() {
    return declarationIndex;
  }

  @Override
  public String name() {
    return name;
  }

  /** Returns the variable's type, which Sema may later replace with a completed type. */
  @Override
  public CType type() {
    return type;
  }

  /** Returns the variable's storage duration. */
  public StorageDuration storageDuration() {
    return storageDuration;
  }

  /** Returns the linkage the variable was declared with. */
  public Linkage linkage() {
    return linkage;
  }

  /** Returns the extent of the variable's declaration. */
  @Override
  public Span span() {
    return span;
  }

  /** Returns whether the object is a function parameter. */
  public boolean isParameter() {
    return isParameter;
  }

  /** Returns whether the object was declared {@code constexpr}. */
  public boolean isConstexpr() {
    return isConstexpr;
  }

  /** Returns whether the variable has been defined. */
  public boolean isDefinition() {
    return isDefinition;
  }

  /** Returns whether the object has static or thread storage duration. */
  public boolean hasStaticStorage() {
    // Thread storage counts as static here; only AUTOMATIC is excluded.
    return storageDuration != StorageDuration.AUTOMATIC;
  }

  /** Returns the variable's constant value, if one was recorded. */
  public Optional<ConstantValue> constantValue() {
    return Optional.ofNullable(constantValue);
  }

  /** Returns the standard attributes declared with the variable. */
  public Set<StandardAttribute> attributes() {
    return attributes;
  }

  /** Returns whether any use of the variable is recorded. */
  public boolean isUsed() {
    return isUsed;
  }

  /** Returns whether the variable's address is taken. A taken address uses the variable too. */
  public boolean isAddressTaken() {
    return isAddressTaken;
  }

  /**
   * Sets the variable's (completed) type.
   *
   * @param newType the type
   */
  void setType(CType newType) {
    type = newType;
  }

  /** Marks the variable as defined. */
  void markDefinition() {
    isDefinition = true;
  }

  /**
   * Sets or clears the variable's constant value.
   *
   * @param value the constant value, or {@code null}
   */
  void setConstantValue(@Nullable ConstantValue value) {
    // Passing null clears a previously recorded constant.
    constantValue = value;
  }

  /** Records a use of the variable. */
  void markUsed() {
    isUsed = true;
  }

  /** Records that the variable's address is taken; the take is also a use. */
  void markAddressTaken() {
    // Taking the address implies a use; neither flag is ever reset.
    isAddressTaken = true;
    isUsed = true;
  }

  /**
   * Neither equals nor hashCode is overridden, so symbols compare by identity and same-named
   * symbols stay distinct.
   */
  @Override
  public String toString() {
    return "VariableSymbol[" + declarationIndex + " " + name + ": " + type + "]";
  }
}
