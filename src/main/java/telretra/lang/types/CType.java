package telretra.lang.types;

/**
 * The rich, immutable representation of a C type, including its cv-qualifiers.
 *
 * <p>A {@code CType} carries everything needed for type checking with no reference back to the AST;
 * a struct, union or enum refers to its {@link TagDeclaration}.
 *
 * <p>Types are values: changing qualifiers yields another type ({@link #withQualifiers}), and
 * equality is structural.
 */
public sealed interface CType
        permits VoidType, IntegerType, BitIntType, FloatingType, PointerType, ArrayType, FunctionType,
        StructType, UnionType, EnumType, NullptrType {

    // --- Qualifiers ---

    /**
     * Returns the top-level cv-qualifiers of this type. Function types report
     * {@link Qualifiers#NONE}; an array reports the qualifiers of its element type.
     */
    Qualifiers qualifiers();

    /**
     * Returns the same type with the top-level qualifiers replaced by {@code newQualifiers}.
     */
    CType withQualifiers(Qualifiers newQualifiers);

    /**
     * Returns the unqualified type.
     */
    default CType unqualified() {
        // Returns the same instance when already unqualified, avoiding an allocation.
        return qualifiers().isNone() ? this : withQualifiers(Qualifiers.NONE);
    }

    /**
     * Returns this type additionally qualified by {@code more}, unioned with the existing
     * qualifiers ({@code q.qualified(a).qualified(b)} is the same as {@code q.qualified(a.union(b))}).
     */
    default CType qualified(Qualifiers more) {
        // Adding qualifiers never removes any; an empty set returns this unchanged.
        return more.isNone() ? this : withQualifiers(qualifiers().union(more));
    }

    // --- Classification (C17 6.2.5) ---

    /** Integer types: the standard integers, {@code _BitInt}, {@code _Bool}, enums. */
    default boolean isInteger() {
        return false;
    }

    /** Floating types. */
    default boolean isFloating() {
        return false;
    }

    /** Arithmetic types: integers and floating types. */
    default boolean isArithmetic() {
        return isInteger() || isFloating();
    }

    /** Scalar types: arithmetic types and pointers. */
    default boolean isScalar() {
        // Only arithmetic types by default; pointers and nullptr_t override this to add
        // themselves.
        return isArithmetic();
    }

    /** Pointer types. */
    default boolean isPointer() {
        return false;
    }

    /** Array types. */
    default boolean isArray() {
        return false;
    }

    /** Function types. */
    default boolean isFunction() {
        return false;
    }

    /** Struct and union types. */
    default boolean isRecord() {
        return false;
    }

    /** The {@code void} type. */
    default boolean isVoid() {
        return false;
    }

    /** Whether the type is complete and its size is known. */
    boolean isComplete();

    /** Whether this is an object type (not a function type). */
    default boolean isObject() {
        // Incomplete types such as void or an undefined struct still count as object types here.
        return !isFunction();
    }

    /**
     * Whether this type is compatible with {@code other} (C17 6.2.7). Enums are compatible with
     * their underlying integer type.
     */
    boolean isCompatibleWith(CType other);

    // --- Spelling ---

    /**
     * Renders the type as C source spelling, as used in diagnostics.
     */
    default String spelling() {
        // All implementations route toString through here, so diagnostics and debugging show the
        // same text.
        return TypePrinter.spell(this);
    }
}
