package telretra.lang.types;

import java.math.BigInteger;

/**
 * The fundamental integer types, ordered in the LP64 target model.
 */
public enum IntegerKind {
    /**
     * Rank and size follow LP64: long and long long are both 8 bytes but keep distinct ranks 4 and
     * 5.
     */
    BOOL(0, 1, false, "bool"),
    /**
     * Plain char is treated as signed and has the same rank as signed char and unsigned char, but
     * stays a separate kind.
     */
    CHAR(1, 1, true, "char"),
    SIGNED_CHAR(1, 1, true, "signed char"),
    UNSIGNED_CHAR(1, 1, false, "unsigned char"),
    SHORT(2, 2, true, "short"),
    UNSIGNED_SHORT(2, 2, false, "unsigned short"),
    INT(3, 4, true, "int"),
    UNSIGNED_INT(3, 4, false, "unsigned int"),
    LONG(4, 8, true, "long"),
    UNSIGNED_LONG(4, 8, false, "unsigned long"),
    LONG_LONG(5, 8, true, "long long"),
    UNSIGNED_LONG_LONG(5, 8, false, "unsigned long long");

    private final int rank;
    private final int size;
    private final boolean signed;
    private final String spelling;

    IntegerKind(int rank, int size, boolean signed, String spelling) {
        this.rank = rank;
        this.size = size;
        this.signed = signed;
        this.spelling = spelling;
    }

    /**
     * Returns the integer conversion rank (C17 6.3.1.1).
     */
    public int rank() {
        return rank;
    }

    /**
     * Returns the size in bytes.
     */
    public int size() {
        return size;
    }

    /**
     * Returns the width in bits.
     */
    public int bits() {
        // Derived from the storage size, so BOOL reports 8 bits although it holds only 0 or 1.
        return size * Byte.SIZE;
    }

    /**
     * Returns whether this is a signed type, per the LP64 target model.
     */
    public boolean isSigned() {
        return signed;
    }

    /**
     * Returns the canonical C spelling.
     */
    public String spelling() {
        return spelling;
    }

    /**
     * Returns the minimum representable value.
     */
    public long minValue() {
        if (!signed) return 0;
        // For 4 bytes this gives -(1 << 31) = -2147483648; 8 bytes uses Long.MIN_VALUE directly.
        return size == 8 ? Long.MIN_VALUE : -(1L << (bits() - 1));
    }

    /**
     * Returns the maximum representable value.
     */
    public long maxValue() {
        // BOOL is checked first because its size would otherwise give 255.
        if (this == BOOL) return 1;
        if (signed) return size == 8 ? Long.MAX_VALUE : (1L << (bits() - 1)) - 1;
        // For 8 bytes the true maximum 2^64 - 1 does not fit a long; -1L is that bit pattern, so
        // read it unsigned or use maxValueExact. For 4 bytes: (1L << 32) - 1 = 4294967295.
        return size == 8 ? -1L /* all ones */ : (1L << bits()) - 1;
    }

    /**
     * Returns the exact maximum, including for {@code unsigned long} and
     * {@code unsigned long long} whose values exceed {@code long}.
     */
    public BigInteger maxValueExact() {
        if (this == BOOL) return BigInteger.ONE;
        // E.g. unsigned long gives 2^64 - 1 = 18446744073709551615; int gives 2^31 - 1.
        return signed
                ? BigInteger.ONE.shiftLeft(bits() - 1).subtract(BigInteger.ONE)
                : BigInteger.ONE.shiftLeft(bits()).subtract(BigInteger.ONE);
    }

    /**
     * Returns the signed member of the rank that shares this type's width.
     */
    public IntegerKind signedVariant() {
        return switch (this) {
            // BOOL maps to itself; plain char maps to signed char, not to itself.
            case BOOL, CHAR, SIGNED_CHAR, UNSIGNED_CHAR -> this == BOOL ? BOOL : SIGNED_CHAR;
            case SHORT, UNSIGNED_SHORT -> SHORT;
            case INT, UNSIGNED_INT -> INT;
            case LONG, UNSIGNED_LONG -> LONG;
            case LONG_LONG, UNSIGNED_LONG_LONG -> LONG_LONG;
        };
    }

    /**
     * Returns the unsigned member of the rank that shares this type's width.
     */
    public IntegerKind unsignedVariant() {
        return switch (this) {
            // BOOL has no unsigned partner and maps to itself; plain char maps to unsigned char.
            case BOOL -> BOOL;
            case CHAR, SIGNED_CHAR, UNSIGNED_CHAR -> UNSIGNED_CHAR;
            case SHORT, UNSIGNED_SHORT -> UNSIGNED_SHORT;
            case INT, UNSIGNED_INT -> UNSIGNED_INT;
            case LONG, UNSIGNED_LONG -> UNSIGNED_LONG;
            case LONG_LONG, UNSIGNED_LONG_LONG -> UNSIGNED_LONG_LONG;
        };
    }

    /**
     * Returns the type after integer promotion (C17 6.3.1.1): kinds smaller than {@code int}
     * become {@code int}; others are unchanged.
     */
    public IntegerKind promoted() {
        // BOOL, the three character kinds and both shorts become INT; e.g. UNSIGNED_SHORT promotes
        // to INT.
        return rank < INT.rank ? INT : this;
    }
}
