package telretra.lang.blocks;

import java.util.Locale;

/** What a block is. */
public enum BlockKind {
  FUNCTION,
  PROTOTYPE,
  VARIABLE,
  TYPEDEF,
  DECLARATOR,
  PARAMETER,
  STRUCT,
  UNION,
  ENUM,
  ENUMERATOR,
  MEMBER,
  STATIC_ASSERT,
  ATTRIBUTE_DECLARATION,

  TYPE,
  TYPEOF,
  BIT_INT,
  ALIGNAS,

  EXPRESSION_STATEMENT,
  SET,
  CHANGE,
  INCREMENT_STATEMENT,
  CALL_STATEMENT,
  IF,
  SWITCH,
  CASE,
  DEFAULT,
  LABEL,
  WHILE,
  DO_WHILE,
  FOR,
  BREAK,
  CONTINUE,
  RETURN,
  GOTO,
  COMPOUND,
  EMPTY,

  INTEGER,
  FLOATING,
  CHARACTER,
  STRING,
  BOOLEAN,
  NULLPTR,
  NAME,
  UNARY,
  ADDRESS_OF,
  DEREFERENCE,
  INCREMENT,
  BINARY,
  ASSIGN,
  CONDITIONAL,
  COMMA,
  CALL,
  SUBSCRIPT,
  MEMBER_ACCESS,
  CAST,
  SIZEOF,
  ALIGNOF,
  GENERIC,
  COMPOUND_LITERAL,
  ASSOCIATION,
  INITIALIZER_LIST,
  DESIGNATION,

  INCLUDE,
  DEFINE,
  UNDEF,
  CONDITIONAL_LINE,
  PRAGMA,
  EMBED,
  ERROR,
  WARNING,
  LINE,
  COMMENT,

  RAW,
  MACRO_USE;

  /** The stable identifier for this kind, its name in lower case. */
  public String id() {
    return name().toLowerCase(Locale.ROOT);
  }

  /**
   * Whether {@code role}, though legal for this kind, may be left empty.
   *
   * <p>These are: a declarator's initializer, the value of a {@code return} or an enumerator, the
   * {@code for}-head slots, a {@code _Static_assert} message, and a size anywhere but in a
   * {@code BIT_INT}.
   */
  public boolean isOptional(SlotRole role) {
    return switch (role) {
      case INITIALIZER -> this == DECLARATOR;
      case VALUE -> this == RETURN || this == ENUMERATOR;
      case INIT, CONDITION, STEP -> this == FOR;
      case MESSAGE -> this == STATIC_ASSERT;
      // SIZE is optional for every kind except BIT_INT, which always needs its size.
      case SIZE -> this != BIT_INT;
      // A role not listed here is required for every kind that has it.
      default -> false;
    };
  }
}
