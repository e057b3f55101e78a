package telretra.lang.edit;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telretra.lang.lex.Keyword;
import telretra.lang.profile.LanguageFeature;

/**
 * The closed {@link Keyword} → {@link LanguageFeature} mapping: the keywords a completion may offer, each
 * paired with the feature that gates it.
 */
final class KeywordFeatures {

    /** Keyword → gating feature, built once. */
    private static final Map<Keyword, LanguageFeature> FEATURES = build();

    private KeywordFeatures() {
    }

    /** Build the fixed, unmodifiable keyword → feature map. */
    private static Map<Keyword, LanguageFeature> build() {
        // An EnumMap iterates in Keyword declaration order, not put order, so the late BIT_INT,
        // GENERIC and NORETURN entries are not necessarily listed last.
        EnumMap<Keyword, LanguageFeature> map = new EnumMap<>(Keyword.class);
        map.put(Keyword.ALIGNAS, LanguageFeature.ALIGNAS_SPECIFIER);
        map.put(Keyword.ALIGNOF, LanguageFeature.ALIGNOF_OPERATOR);
        map.put(Keyword.AUTO, LanguageFeature.AUTO_TYPE);
        map.put(Keyword.BOOL, LanguageFeature.BOOL_TYPE);
        map.put(Keyword.BREAK, LanguageFeature.BREAK_STATEMENT);
        map.put(Keyword.CASE, LanguageFeature.CASE_LABEL);
        map.put(Keyword.CHAR, LanguageFeature.CHAR_TYPE);
        map.put(Keyword.CONST, LanguageFeature.CONST_QUALIFIER);
        map.put(Keyword.CONSTEXPR, LanguageFeature.CONSTEXPR_STORAGE);
        map.put(Keyword.CONTINUE, LanguageFeature.CONTINUE_STATEMENT);
        // DEFAULT shares CASE_LABEL with CASE, so one feature switch gates both labels together.
        map.put(Keyword.DEFAULT, LanguageFeature.CASE_LABEL);
        map.put(Keyword.DO, LanguageFeature.DO_STATEMENT);
        map.put(Keyword.DOUBLE, LanguageFeature.DOUBLE_TYPE);
        map.put(Keyword.ELSE, LanguageFeature.ELSE_CLAUSE);
        map.put(Keyword.ENUM, LanguageFeature.ENUM_TYPE);
        map.put(Keyword.EXTERN, LanguageFeature.EXTERN_STORAGE);
        // FALSE and TRUE are gated by BOOL_TYPE, so the constants are offered exactly when bool
        // itself is.
        map.put(Keyword.FALSE, LanguageFeature.BOOL_TYPE);
        map.put(Keyword.FLOAT, LanguageFeature.FLOAT_TYPE);
        map.put(Keyword.FOR, LanguageFeature.FOR_STATEMENT);
        map.put(Keyword.GOTO, LanguageFeature.GOTO_STATEMENT);
        map.put(Keyword.IF, LanguageFeature.IF_STATEMENT);
        map.put(Keyword.INLINE, LanguageFeature.INLINE_SPECIFIER);
        map.put(Keyword.INT, LanguageFeature.INT_TYPE);
        map.put(Keyword.LONG, LanguageFeature.LONG_TYPE);
        map.put(Keyword.NULLPTR, LanguageFeature.NULLPTR_CONSTANT);
        map.put(Keyword.REGISTER, LanguageFeature.REGISTER_STORAGE);
        map.put(Keyword.RESTRICT, LanguageFeature.RESTRICT_QUALIFIER);
        map.put(Keyword.RETURN, LanguageFeature.RETURN_STATEMENT);
        map.put(Keyword.SHORT, LanguageFeature.SHORT_TYPE);
        map.put(Keyword.SIGNED, LanguageFeature.SIGNED_TYPE);
        map.put(Keyword.SIZEOF, LanguageFeature.SIZEOF_OPERATOR);
        map.put(Keyword.STATIC, LanguageFeature.STATIC_STORAGE);
        map.put(Keyword.STATIC_ASSERT, LanguageFeature.STATIC_ASSERT_DECLARATION);
        map.put(Keyword.STRUCT, LanguageFeature.STRUCT_TYPE);
        map.put(Keyword.SWITCH, LanguageFeature.SWITCH_STATEMENT);
        map.put(Keyword.THREAD_LOCAL, LanguageFeature.THREAD_LOCAL_STORAGE);
        map.put(Keyword.TRUE, LanguageFeature.BOOL_TYPE);
        map.put(Keyword.TYPEDEF, LanguageFeature.TYPEDEF_DECLARATION);
        map.put(Keyword.TYPEOF, LanguageFeature.TYPEOF_SPECIFIER);
        // TYPEOF_UNQUAL shares TYPEOF_SPECIFIER with TYPEOF, so they are never offered apart.
        map.put(Keyword.TYPEOF_UNQUAL, LanguageFeature.TYPEOF_SPECIFIER);
        map.put(Keyword.UNION, LanguageFeature.UNION_TYPE);
        map.put(Keyword.UNSIGNED, LanguageFeature.UNSIGNED_TYPE);
        map.put(Keyword.VOID, LanguageFeature.VOID_TYPE);
        map.put(Keyword.VOLATILE, LanguageFeature.VOLATILE_QUALIFIER);
        map.put(Keyword.WHILE, LanguageFeature.WHILE_STATEMENT);
        map.put(Keyword.BIT_INT, LanguageFeature.BIT_INT_TYPE);
        map.put(Keyword.GENERIC, LanguageFeature.GENERIC_SELECTION);
        map.put(Keyword.NORETURN, LanguageFeature.NORETURN_SPECIFIER);
        // The EnumMap is reachable only through this read-only view, so the mapping cannot change
        // after class initialisation.
        return Collections.unmodifiableMap(map);
    }

    /**
     * The feature gating {@code keyword}, or empty for a keyword with no entry in the map.
     *
     * @param keyword the keyword to look up
     * @return the gating {@link LanguageFeature}, or empty if the keyword has none
     */
    static Optional<LanguageFeature> featureOf(Keyword keyword) {
        // Any Keyword without an entry here yields empty and is also absent from offerable().
        return Optional.ofNullable(FEATURES.get(keyword));
    }

    /**
     * Every keyword that appears in the {@code FEATURES} map.
     *
     * @return the mapped keywords, in the key order of the backing {@code EnumMap}
     */
    static List<Keyword> offerable() {
        // The copy is an unmodifiable snapshot in Keyword declaration order, so callers cannot
        // alter the map through it.
        return List.copyOf(FEATURES.keySet());
    }

}
