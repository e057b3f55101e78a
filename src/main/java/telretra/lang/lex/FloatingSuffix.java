package telretra.lang.lex;

import java.util.Optional;

/**
 * The type suffix a floating-point constant carries: none for {@code double}, {@code f}/{@code F}
 * for {@code float}, and {@code l}/{@code L} for {@code long double}. A decimal-floating suffix
 * ({@code df}, {@code dd}, {@code dl} and their uppercase variants) is recognized only so that it
 * can be reported separately.
 */
public enum FloatingSuffix {
    NONE, F, L;

    /// Parses a floating-point-constant suffix.
    /// @param text      the suffix text
    /// @return          the suffix it denotes, or an empty optional
    public static Optional<FloatingSuffix> of(String text) {
        // Matching is exact and case-sensitive. The empty suffix is valid and means double.
        return switch (text) {
            case "" -> Optional.of(NONE);
            case "f", "F" -> Optional.of(F);
            case "l", "L" -> Optional.of(L);
            default -> Optional.empty();
        };
    }

    /// @return whether {@code text} is a decimal-floating suffix
    ///         ({@code df}, {@code dd}, {@code dl} or their uppercase forms)
    public static boolean isDecimalFloatingSuffix(String text) {
        return switch (text) {
            // Mixed-case spellings such as "dF" are not listed, so they are reported as
            // invalid_suffix.
            case "df", "dd", "dl", "DF", "DD", "DL" -> true;
            default -> false;
        };
    }
}
