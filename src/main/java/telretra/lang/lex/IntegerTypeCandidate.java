package telretra.lang.lex;

import java.util.List;

/**
 * A type an integer constant may take. A constant takes the first listed candidate its
 * value fits in.
 */
public enum IntegerTypeCandidate {
    /**
     * The declaration order is ascending, matching the order of every list returned below.
     */
    INT, UNSIGNED_INT, LONG, UNSIGNED_LONG, LONG_LONG, UNSIGNED_LONG_LONG,
    /// The single candidate of a bit-precise constant.
    BIT_PRECISE;

    /// The candidate types for a constant of this radix and suffix, in ascending order.
    /// A decimal constant without a {@code u} suffix gets no unsigned candidate.
    /// @param radix     the radix the constant was written in
    /// @param suffix    the constant's signedness/size suffix
    /// @return          the candidate types in ascending order
    public static List<IntegerTypeCandidate> candidatesFor(int radix, IntegerSuffix suffix) {
        boolean decimal = radix == 10;
        return switch (suffix) {
            // A decimal constant without u skips unsigned types. For example, 4294967295 goes from
            // INT to LONG, while 0xFFFFFFFF can take UNSIGNED_INT.
            case NONE -> decimal ? List.of(INT, LONG, LONG_LONG)
                    : List.of(INT, UNSIGNED_INT, LONG, UNSIGNED_LONG, LONG_LONG, UNSIGNED_LONG_LONG);
            case U -> List.of(UNSIGNED_INT, UNSIGNED_LONG, UNSIGNED_LONG_LONG);
            case L -> decimal ? List.of(LONG, LONG_LONG)
                    : List.of(LONG, UNSIGNED_LONG, LONG_LONG, UNSIGNED_LONG_LONG);
            case UL -> List.of(UNSIGNED_LONG, UNSIGNED_LONG_LONG);
            case LL -> decimal ? List.of(LONG_LONG) : List.of(LONG_LONG, UNSIGNED_LONG_LONG);
            case ULL -> List.of(UNSIGNED_LONG_LONG);
            // A bit-precise constant has exactly one candidate, whatever its value.
            case WB, UWB -> List.of(BIT_PRECISE);
        };
    }
}
