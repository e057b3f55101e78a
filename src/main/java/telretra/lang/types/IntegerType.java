/*
 * Represents a C integer type as an immutable pair of an IntegerKind and its cv-qualifiers. The
 * kind supplies rank, size and signedness, and this record adds the type classification, qualifier
 * replacement and the compatibility check. The constants are unqualified; qualified variants come
 * from withQualifiers.
 */
package telretra.lang.types;

/**
 * An integer type: one of the {@link IntegerKind fundamental integer kinds}.
 */
public record IntegerType(IntegerKind kind, Qualifiers qualifiers) implements CType {

    /**
     * Each constant is built through of, so all of them carry Qualifiers.NONE.
     */
    public static final IntegerType BOOL = of(IntegerKind.BOOL);
    public static final IntegerType CHAR = of(IntegerKind.CHAR);
    public static final IntegerType SIGNED_CHAR = of(IntegerKind.SIGNED_CHAR);
    public static final IntegerType UNSIGNED_CHAR = of(IntegerKind.UNSIGNED_CHAR);
    public static final IntegerType SHORT = of(IntegerKind.SHORT);
    public static final IntegerType UNSIGNED_SHORT = of(IntegerKind.UNSIGNED_SHORT);
    public static final IntegerType INT = of(IntegerKind.INT);
    public static final IntegerType UNSIGNED_INT = of(IntegerKind.UNSIGNED_INT);
    public static final IntegerType LONG = of(IntegerKind.LONG);
    public static final IntegerType UNSIGNED_LONG = of(IntegerKind.UNSIGNED_LONG);
    public static final IntegerType LONG_LONG = of(IntegerKind.LONG_LONG);
    public static final IntegerType UNSIGNED_LONG_LONG = of(IntegerKind.UNSIGNED_LONG_LONG);

    public static IntegerType of(IntegerKind kind) {
        return new IntegerType(kind, Qualifiers.NONE);
    }

    @Override
    public CType withQualifiers(Qualifiers newQualifiers) {
        return new IntegerType(kind, newQualifiers);
    }

    @Override
    public boolean isInteger() {
        return true;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    /**
     * Returns whether this is {@code _Bool}.
     */
    public boolean isBool() {
        return kind == IntegerKind.BOOL;
    }

    /**
     * Returns whether this is {@code char}, {@code signed char} or {@code unsigned char}.
     */
    public boolean isCharacter() {
        return kind == IntegerKind.CHAR || kind == IntegerKind.SIGNED_CHAR
                || kind == IntegerKind.UNSIGNED_CHAR;
    }

    @Override
    public boolean isCompatibleWith(CType other) {
        // Delegates to EnumType, which answers true only for a complete enum with equal qualifiers
        // whose unqualified underlying type is compatible with this type unqualified.
        if (other instanceof EnumType e) return e.isCompatibleWith(this);
        // Otherwise the kind and the full qualifier set must both match, so const int is not
        // compatible with int here; FunctionType strips top-level qualifiers before comparing
        // parameters.
        return other instanceof IntegerType i && i.kind == kind
                && i.qualifiers.equals(qualifiers);
    }

    @Override
    public String toString() {
        return spelling();
    }
}
