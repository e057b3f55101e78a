package telretra.lang.diag;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The roles of a C program — what a diagnostic is <em>about</em>.
 *
 * <p>Each phrase is rendered through the catalogue key returned by
 * {@link #messageKey()}.</p>
 */
public enum Phrase {

  EXTERNAL_DECLARATION,

  END_OF_INPUT,

  CASE_LABEL,

  LABEL,

  GOTO_STATEMENT,

  STATEMENT,

  DECLARATION,

  STRING_LITERAL,

  TYPE_NAME,

  STRUCT_OR_UNION_SPECIFIER,

  MEMBER_DECLARATION,

  ENUMERATOR,

  ENUM_SPECIFIER,

  DECLARATOR,

  PARAMETER_DECLARATION,

  DESIGNATOR,

  MEMBER_ACCESS,

  GENERIC_ASSOCIATION,

  ATTRIBUTE,

  EXPRESSION,

  IDENTIFIER,

  AGGREGATE_VARIADIC_ARGUMENT,

  EXTERNAL_FUNCTION_ADDRESS,

  WIDE_BIT_INT,

  ATOMIC_TYPE,

  VARIABLE_LENGTH_ARRAY,

  EMPTY_STRUCT,

  EMPTY_UNION,

  BIT_FIELD,

  VARIABLY_MODIFIED_MEMBER,

  FLEXIBLE_ARRAY_MEMBER,

  EMPTY_ENUM,

  SINGLE_DECLARATOR,

  PLAIN_IDENTIFIER,

  OBJECT,

  FUNCTION_DECLARATOR,

  INTEGER_CONSTANT_EXPRESSION,

  SCALAR_TYPE,

  VALUE,

  POINTER,

  ARITHMETIC_TYPE,

  INTEGER_TYPE,

  REAL_OR_POINTER_TYPE,

  POINTER_TO_OBJECT_TYPE,

  ARITHMETIC_OR_POINTER_TYPE,

  FUNCTION,

  INTEGER_INDEX,

  POINTER_OR_ARRAY,

  STRUCT_OR_UNION,

  POINTER_TO_STRUCT_OR_UNION,

  COMPLETE_OBJECT_TYPE,

  MATCHING_ASSOCIATION,

  OBJECT_TYPE,

  BRACED_INITIALIZER,

  NULL_POINTER_CONSTANT,

  VALUE_REPRESENTABLE_IN,

  ARRAY_STRUCT_OR_UNION,

  ARRAY,

  INTEGER,

  /**
   * A positive signed {@code int} or unsigned {@code int} integer constant
   * expression.
   */
  POSITIVE_INTEGER_CONSTANT,

  NON_ARRAY_NON_FUNCTION_RETURN_TYPE,

  BIT_FIELD_WIDTH,

  POSITIVE_WIDTH_FOR_NAMED_BIT_FIELD,

  VALUE_OF_TYPE,

  VALUE_OF_LONG_OR_UNSIGNED_LONG,

  VALUES_OF_ONE_INTEGER_TYPE,

  INITIALIZER,

  FUNCTION_DEFINITION,

  CONSTEXPR_INITIALIZER,

  ARGUMENT,

  TYPE_NAME_OF,

  FUNCTION_NAMED,

  DECLARATOR_COUNT,

  TWO_VALUES;

  /**
   * Lookup table for byId; toUnmodifiableMap throws on a duplicate key, so no two constants may
   * share an id.
   */
  private static final Map<String, Phrase> BY_ID =
      Stream.of(values()).collect(Collectors.toUnmodifiableMap(Phrase::id, Function.identity()));

  private final String id = name().toLowerCase(Locale.ROOT);

  /** The stable, language-neutral identifier. */
  public String id() {
    return id;
  }

  /** The catalogue key for rendering this phrase. */
  public String messageKey() {
    // END_OF_INPUT, for example, maps to the key "phrase.end_of_input".
    return "phrase." + id;
  }

  /** Resolves an identifier rendered by {@link #id()} back to its phrase. */
  public static Optional<Phrase> byId(String id) {
    // The match is exact and case-sensitive: "END_OF_INPUT" is not found and yields empty.
    return Optional.ofNullable(BY_ID.get(id));
  }

  @Override
  public String toString() {
    // Returns the lowercase id rather than name(), so string concatenation and logging show the id
    // form.
    return id;
  }
}
