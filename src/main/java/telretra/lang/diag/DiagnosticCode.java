/*
 * Catalogs every diagnostic the compiler can report as an enum constant with a fixed identifier, a
 * default severity and the phase it belongs to. Lookups run both ways: id() gives the identifier
 * string, and byId turns a string back into a constant through the BY_ID map, which is built from
 * values() when the class initializes. messageKeyPrefix derives the message-catalog key from the
 * identifier, so changing an identifier moves every message entry of that code. Across all
 * constants, the leading letter matches the default severity, E for ERROR and W for WARNING.
 * Within each phase's block, the four digits count up without gaps whatever the letter.
 */
package telretra.lang.diag;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The catalog of all diagnostic codes. Each code has a stable identifier, a default severity and
 * the {@link Phase} it belongs to; the message texts are looked up under
 * {@link #messageKeyPrefix()} (see {@link MessageResolver}).
 */
public enum DiagnosticCode {

    // Lexical analysis, 00xx.
    UNTERMINATED_STRING_LITERAL("E0001", Severity.ERROR, Phase.LEXICAL),
    UNTERMINATED_CHARACTER_CONSTANT("E0002", Severity.ERROR, Phase.LEXICAL),
    EMPTY_CHARACTER_CONSTANT("E0003", Severity.ERROR, Phase.LEXICAL),
    UNTERMINATED_COMMENT("E0004", Severity.ERROR, Phase.LEXICAL),
    INVALID_ESCAPE_SEQUENCE("E0005", Severity.ERROR, Phase.LEXICAL),
    STRAY_CHARACTER("E0006", Severity.ERROR, Phase.LEXICAL),
    INVALID_UNIVERSAL_CHARACTER_NAME("E0007", Severity.ERROR, Phase.LEXICAL),
    INVALID_NUMERIC_LITERAL("E0008", Severity.ERROR, Phase.LEXICAL),
    INTEGER_CONSTANT_TOO_LARGE("E0009", Severity.ERROR, Phase.LEXICAL),
    INVALID_DIGIT_SEPARATOR("E0010", Severity.ERROR, Phase.LEXICAL),
    /**
     * The warnings share the block's single number sequence, so W0011 follows E0010 and E0013
     * follows W0012; only the letter shows the severity, and a new code takes the next free number
     * of its block.
     */
    MULTI_CHARACTER_CONSTANT("W0011", Severity.WARNING, Phase.LEXICAL),
    BACKSLASH_NEWLINE_AT_END_OF_FILE("W0012", Severity.WARNING, Phase.LEXICAL),
    CHARACTER_CONSTANT_OUT_OF_RANGE("E0013", Severity.ERROR, Phase.LEXICAL),
    INVALID_ENCODING_PREFIX("E0014", Severity.ERROR, Phase.LEXICAL),

    // Preprocessing, 01xx.
    UNKNOWN_DIRECTIVE("E0100", Severity.ERROR, Phase.PREPROCESSING),
    /**
     * Preprocessing codes run from 0100 to 0131 in declaration order, all with
     * Phase.PREPROCESSING.
     */
    UNTERMINATED_CONDITIONAL("E0101", Severity.ERROR, Phase.PREPROCESSING),
    CONDITIONAL_WITHOUT_IF("E0102", Severity.ERROR, Phase.PREPROCESSING),
    ELSE_AFTER_ELSE("E0103", Severity.ERROR, Phase.PREPROCESSING),
    ELIF_AFTER_ELSE("E0104", Severity.ERROR, Phase.PREPROCESSING),
    /**
     * Only the default severity is fixed here; a Diagnostic can carry another severity through
     * withSeverity, and isError tests the effective one, not this default.
     */
    MACRO_REDEFINED("W0105", Severity.WARNING, Phase.PREPROCESSING),
    INCLUDE_FILE_NOT_FOUND("E0106", Severity.ERROR, Phase.PREPROCESSING),
    INCLUDE_DEPTH_EXCEEDED("E0107", Severity.ERROR, Phase.PREPROCESSING),
    ERROR_DIRECTIVE("E0108", Severity.ERROR, Phase.PREPROCESSING),
    /**
     * Paired with ERROR_DIRECTIVE just above: same phase, but this one defaults to WARNING, so on
     * its own it does not make DiagnosticCollector.hasErrors true.
     */
    WARNING_DIRECTIVE("W0109", Severity.WARNING, Phase.PREPROCESSING),
    INVALID_PREPROCESSOR_EXPRESSION("E0110", Severity.ERROR, Phase.PREPROCESSING),
    DIVISION_BY_ZERO_IN_PREPROCESSOR_EXPRESSION("E0111", Severity.ERROR, Phase.PREPROCESSING),
    MACRO_ARGUMENT_COUNT_MISMATCH("E0112", Severity.ERROR, Phase.PREPROCESSING),
    UNTERMINATED_MACRO_INVOCATION("E0113", Severity.ERROR, Phase.PREPROCESSING),
    INVALID_TOKEN_PASTING("E0114", Severity.ERROR, Phase.PREPROCESSING),
    STRINGIZE_WITHOUT_PARAMETER("E0115", Severity.ERROR, Phase.PREPROCESSING),
    PASTE_AT_MACRO_EDGE("E0116", Severity.ERROR, Phase.PREPROCESSING),
    DUPLICATE_MACRO_PARAMETER("E0117", Severity.ERROR, Phase.PREPROCESSING),
    INVALID_MACRO_PARAMETER_LIST("E0118", Severity.ERROR, Phase.PREPROCESSING),
    MISSING_MACRO_NAME("E0119", Severity.ERROR, Phase.PREPROCESSING),
    INVALID_MACRO_NAME("E0120", Severity.ERROR, Phase.PREPROCESSING),
    EXTRA_TOKENS_AFTER_DIRECTIVE("W0121", Severity.WARNING, Phase.PREPROCESSING),
    INVALID_INCLUDE_DIRECTIVE("E0122", Severity.ERROR, Phase.PREPROCESSING),
    INVALID_LINE_DIRECTIVE("E0123", Severity.ERROR, Phase.PREPROCESSING),
    VA_OPT_MISUSE("E0124", Severity.ERROR, Phase.PREPROCESSING),
    VA_ARGS_MISUSE("E0125", Severity.ERROR, Phase.PREPROCESSING),
    UNKNOWN_PRAGMA("W0126", Severity.WARNING, Phase.PREPROCESSING),
    INVALID_FEATURE_QUERY("E0127", Severity.ERROR, Phase.PREPROCESSING),
    INVALID_EMBED_DIRECTIVE("E0128", Severity.ERROR, Phase.PREPROCESSING),
    MACRO_EXPANSION_LIMIT_EXCEEDED("E0129", Severity.ERROR, Phase.PREPROCESSING),
    INVALID_PRAGMA_OPERATOR("E0130", Severity.ERROR, Phase.PREPROCESSING),
    INCLUDE_BUDGET_EXCEEDED("E0131", Severity.ERROR, Phase.PREPROCESSING),

    // Syntax, 10xx.
    UNEXPECTED_TOKEN("E1000", Severity.ERROR, Phase.SYNTAX),
    /**
     * Syntax codes occupy 1000 to 1010, all defaulting to ERROR.
     */
    EXPECTED_TOKEN("E1001", Severity.ERROR, Phase.SYNTAX),
    UNEXPECTED_END_OF_FILE("E1002", Severity.ERROR, Phase.SYNTAX),
    EXPECTED_EXPRESSION("E1003", Severity.ERROR, Phase.SYNTAX),
    EXPECTED_IDENTIFIER("E1004", Severity.ERROR, Phase.SYNTAX),
    INVALID_TYPE_SPECIFIER_COMBINATION("E1005", Severity.ERROR, Phase.SYNTAX),
    MISSING_TYPE_SPECIFIER("E1006", Severity.ERROR, Phase.SYNTAX),
    UNSUPPORTED_CONSTRUCT("E1007", Severity.ERROR, Phase.SYNTAX),
    INVALID_STORAGE_CLASS_COMBINATION("E1008", Severity.ERROR, Phase.SYNTAX),
    UNKNOWN_TYPE_NAME("E1009", Severity.ERROR, Phase.SYNTAX),
    NESTING_TOO_DEEP("E1010", Severity.ERROR, Phase.SYNTAX),

    // Semantics, 20xx.
    UNDECLARED_IDENTIFIER("E2000", Severity.ERROR, Phase.SEMANTIC),
    CONFLICTING_DECLARATION("E2001", Severity.ERROR, Phase.SEMANTIC),
    TYPE_MISMATCH("E2002", Severity.ERROR, Phase.SEMANTIC),
    ARGUMENT_COUNT_MISMATCH("E2003", Severity.ERROR, Phase.SEMANTIC),
    NOT_ASSIGNABLE("E2004", Severity.ERROR, Phase.SEMANTIC),
    MISSING_RETURN_VALUE("W2005", Severity.WARNING, Phase.SEMANTIC),
    INVALID_MAIN_SIGNATURE("E2006", Severity.ERROR, Phase.SEMANTIC),
    JUMP_OUTSIDE_LOOP("E2007", Severity.ERROR, Phase.SEMANTIC),
    UNUSED_VARIABLE("W2008", Severity.WARNING, Phase.SEMANTIC),
    NOT_A_CONSTANT_EXPRESSION("E2009", Severity.ERROR, Phase.SEMANTIC),
    STATIC_ASSERTION_FAILED("E2010", Severity.ERROR, Phase.SEMANTIC),
    /**
     * Unlike NOT_A_CONSTANT_EXPRESSION above, an overflowing constant expression defaults to
     * WARNING, so with its default severity it does not stop compilation.
     */
    CONSTANT_EXPRESSION_OVERFLOW("W2011", Severity.WARNING, Phase.SEMANTIC),
    DUPLICATE_CASE_LABEL("E2012", Severity.ERROR, Phase.SEMANTIC),
    DUPLICATE_DEFAULT_LABEL("E2013", Severity.ERROR, Phase.SEMANTIC),
    LABEL_OUTSIDE_SWITCH("E2014", Severity.ERROR, Phase.SEMANTIC),
    RETURN_VALUE_IN_VOID_FUNCTION("E2015", Severity.ERROR, Phase.SEMANTIC),
    RETURN_WITHOUT_VALUE("E2016", Severity.ERROR, Phase.SEMANTIC),
    UNDEFINED_LABEL("E2017", Severity.ERROR, Phase.SEMANTIC),
    EXCESS_INITIALIZERS("E2018", Severity.ERROR, Phase.SEMANTIC),
    INCOMPLETE_TYPE("E2019", Severity.ERROR, Phase.SEMANTIC),
    NO_SUCH_MEMBER("E2020", Severity.ERROR, Phase.SEMANTIC),
    OBJECT_TOO_LARGE("E2021", Severity.ERROR, Phase.SEMANTIC),
    UNDEFINED_STATIC_FUNCTION("E2022", Severity.ERROR, Phase.SEMANTIC),
    ASSIGNMENT_IN_CONDITION("W2023", Severity.WARNING, Phase.SEMANTIC),
    OVERRIDDEN_INITIALIZER("W2024", Severity.WARNING, Phase.SEMANTIC),
    DISCARDED_RESULT("W2025", Severity.WARNING, Phase.SEMANTIC),
    FORMAT_ARGUMENT_MISMATCH("W2026", Severity.WARNING, Phase.SEMANTIC),

    // Gate, 3xxx.
    FEATURE_LOCKED("E3000", Severity.ERROR, Phase.GATING),

    // Lowering and linking, 40xx.
    PROGRAM_TOO_LARGE("E4000", Severity.ERROR, Phase.LOWERING),
    /**
     * Grouped under Phase.LOWERING with the other 40xx codes, even though its name does not tie it
     * to one pass.
     */
    INTERNAL_COMPILER_ERROR("E4001", Severity.ERROR, Phase.LOWERING),
    NO_MAIN_FUNCTION("W4002", Severity.WARNING, Phase.LOWERING),
    /**
     * A lowering-phase warning; the runtime block has its own UNINITIALIZED_READ (E4103), which
     * defaults to ERROR.
     */
    MAYBE_UNINITIALIZED_READ("W4003", Severity.WARNING, Phase.LOWERING),
    UNDEFINED_FUNCTION("E4004", Severity.ERROR, Phase.LOWERING),
    MULTIPLE_DEFINITION("E4005", Severity.ERROR, Phase.LOWERING),

    // Runtime findings, 41xx.
    NULL_DEREFERENCE("E4100", Severity.ERROR, Phase.RUNTIME),
    HEAP_OUT_OF_BOUNDS("E4101", Severity.ERROR, Phase.RUNTIME),
    STACK_OUT_OF_BOUNDS("E4102", Severity.ERROR, Phase.RUNTIME),
    UNINITIALIZED_READ("E4103", Severity.ERROR, Phase.RUNTIME),
    USE_AFTER_FREE("E4104", Severity.ERROR, Phase.RUNTIME),
    DOUBLE_FREE("E4105", Severity.ERROR, Phase.RUNTIME),
    INVALID_FREE("E4106", Severity.ERROR, Phase.RUNTIME),
    MEMORY_LEAK("W4107", Severity.WARNING, Phase.RUNTIME),
    STACK_OVERFLOW("E4108", Severity.ERROR, Phase.RUNTIME),
    DIVISION_BY_ZERO("E4109", Severity.ERROR, Phase.RUNTIME),
    INVALID_SHIFT("E4110", Severity.ERROR, Phase.RUNTIME),
    /**
     * Among the runtime findings, only this, MEMORY_LEAK and NO_PROGRESS_LOOP default to WARNING.
     */
    SIGNED_OVERFLOW("W4111", Severity.WARNING, Phase.RUNTIME),
    NO_PROGRESS_LOOP("W4112", Severity.WARNING, Phase.RUNTIME),
    UNTERMINATED_STRING_ARGUMENT("E4113", Severity.ERROR, Phase.RUNTIME),
    OUT_OF_MEMORY("E4114", Severity.ERROR, Phase.RUNTIME),
    INVALID_FUNCTION_POINTER("E4115", Severity.ERROR, Phase.RUNTIME),
    MISALIGNED_ACCESS("E4116", Severity.ERROR, Phase.RUNTIME),
    OUTPUT_LIMIT_EXCEEDED("E4117", Severity.ERROR, Phase.RUNTIME),
    ABORTED("E4118", Severity.ERROR, Phase.RUNTIME),
    INVALID_ADDRESS("E4119", Severity.ERROR, Phase.RUNTIME),
    VA_ARG_EXHAUSTED("E4120", Severity.ERROR, Phase.RUNTIME),
    INVALID_FORMAT("E4121", Severity.ERROR, Phase.RUNTIME),
    /**
     * The semicolon ends the constant list; any new constant goes before it, and its identifier
     * must differ from every other one because BY_ID rejects duplicates.
     */
    INVALID_STREAM("E4122", Severity.ERROR, Phase.RUNTIME);

    /**
     * Letter plus four digits in every constant, e.g. "E4122"; it is the key of BY_ID and the
     * source of messageKeyPrefix.
     */
    private final String id;

    /**
     * The severity a code starts with when Diagnostic.of builds it.
     */
    private final Severity defaultSeverity;

    /**
     * The phase groups the codes; it matches the numbered block the constant is declared in.
     */
    private final Phase phase;

    /**
     * Stores the three values as given without checks; identifier uniqueness is enforced only when
     * BY_ID is built.
     */
    private DiagnosticCode(String id, Severity defaultSeverity, Phase phase) {
        this.id = id;
        this.defaultSeverity = defaultSeverity;
        this.phase = phase;
    }

    /**
     * The stable identifier, e.g. {@code "E0001"}.
     *
     * @return the identifier
     */
    public String id() {
        // Returns the identifier unchanged, uppercase letter included; byId needs exactly this
        // form.
        return id;
    }

    /**
     * The severity this code is reported with unless it is changed.
     *
     * @return the default severity
     */
    public Severity defaultSeverity() {
        // Diagnostic.of and DiagnosticSink.report copy this value into each new diagnostic.
        return defaultSeverity;
    }

    /**
     * The phase this condition is rooted in.
     *
     * @return the phase
     */
    public Phase phase() {
        // Fixed per constant and never changed after construction.
        return phase;
    }

    /**
     * The key prefix of this code's message entries: {@code "diag."} followed by the
     * lowercased identifier, e.g. {@code "diag.e0001"}; entries such as {@code .title} and
     * {@code .hint} are looked up below it.
     *
     * @return the message key prefix
     */
    public String messageKeyPrefix() {
        // Locale.ROOT keeps the lowercasing independent of the JVM's default locale, e.g. "W2008"
        // always becomes "diag.w2008", which DiagnosticRenderer extends with ".title", ".hint" and
        // similar suffixes.
        return "diag." + id.toLowerCase(Locale.ROOT);
    }

    /**
     * The code with the given identifier.
     *
     * @param id the identifier, e.g. {@code "E0001"}
     * @return the code, or empty for an unknown identifier
     */
    public static Optional<DiagnosticCode> byId(String id) {
        // The match is exact and case-sensitive: "E0001" finds UNTERMINATED_STRING_LITERAL, while
        // "e0001" or an unused number such as "E0015" gives Optional.empty().
        return Optional.ofNullable(BY_ID.get(id));
    }

    /**
     * Enum constants are created before the other static fields, so values() is complete here even
     * though byId is declared above; toUnmodifiableMap throws IllegalStateException on a repeated
     * identifier, which fails class initialization.
     */
    private static final Map<String, DiagnosticCode> BY_ID = Stream.of(values())
            .collect(Collectors.toUnmodifiableMap(DiagnosticCode::id, Function.identity()));
}
