package telretra.lang.lex;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The type suffix an integer constant carries: {@code u}, {@code l}, {@code ll} and their
 * unsigned combinations in either order, plus the bit-precise {@code wb} and its unsigned form.
 */
public enum IntegerSuffix {
    /**
     * The constructor arguments are (unsigned, bitPrecise).
     */
    NONE(false, false), U(true, false), L(false, false), UL(true, false),
    LL(false, false), ULL(true, false), WB(false, true), UWB(true, true);

    /**
     * This is declared after the constants, because spellings() reads them during static
     * initialization.
     */
    private static final Map<String, IntegerSuffix> BY_SPELLING = spellings();

    private final boolean unsigned;
    private final boolean bitPrecise;

    IntegerSuffix(boolean unsigned, boolean bitPrecise) {
        this.unsigned = unsigned;
        this.bitPrecise = bitPrecise;
    }

    /// @return            whether the suffix contains {@code u}/{@code U}
    public boolean isUnsigned() {
        return unsigned;
    }

    /// @return            whether the suffix denotes a bit-precise integer
    public boolean isBitPrecise() {
        return bitPrecise;
    }

    /// Parses an integer-constant suffix.
    /// @param text       the suffix text
    /// @return           the suffix it denotes, or an empty optional
    public static Optional<IntegerSuffix> of(String text) {
        return Optional.ofNullable(BY_SPELLING.get(text));
    }

    private static Map<String, IntegerSuffix> spellings() {
        Map<String, IntegerSuffix> bySpelling = new LinkedHashMap<>();
        bySpelling.put("", NONE);
        // Here u may take either case independently of the size part, so "uLL" and "Ul" are
        // accepted.
        List<String> unsignedSpellings = List.of("u", "U");
        // The size parts are single-case only, so "lL", "Ll" and "wB" are not spellings.
        List<String> longSpellings = List.of("l", "L");
        List<String> longLongSpellings = List.of("ll", "LL");
        List<String> bitPreciseSpellings = List.of("wb", "WB");
        for (String suffix : unsignedSpellings) {
            bySpelling.put(suffix, U);
        }
        putCombinations(bySpelling, unsignedSpellings, longSpellings, L, UL);
        putCombinations(bySpelling, unsignedSpellings, longLongSpellings, LL, ULL);
        putCombinations(bySpelling, unsignedSpellings, bitPreciseSpellings, WB, UWB);
        // Map.copyOf is unmodifiable and does not keep insertion order; the map is used only for
        // lookup.
        return Map.copyOf(bySpelling);
    }

    private static void putCombinations(Map<String, IntegerSuffix> bySpelling,
                                        List<String> unsignedSpellings, List<String> sizeSpellings,
                                        IntegerSuffix signedType, IntegerSuffix unsignedType) {
        for (String size : sizeSpellings) {
            bySpelling.put(size, signedType);
            for (String unsignedSuffix : unsignedSpellings) {
                // The u may come before or after the size part. For example, "ull" and "llu" both
                // give ULL, which makes eight unsigned spellings per size group.
                bySpelling.put(unsignedSuffix + size, unsignedType);
                bySpelling.put(size + unsignedSuffix, unsignedType);
            }
        }
    }

}
