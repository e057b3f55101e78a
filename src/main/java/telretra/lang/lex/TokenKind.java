package telretra.lang.lex;

/**
 * The kind of a {@link Token}; covers both the raw preprocessing tokens and the converted
 * tokens.
 */
public enum TokenKind {
  /** An identifier that is not a keyword. */
  IDENTIFIER,
  /** A keyword. */
  KEYWORD,
  /** A preprocessing number; converted to a number constant after macro replacement. */
  PP_NUMBER,

  /**
   * These constant and literal kinds remain after conversion.
   */
  INTEGER_CONSTANT,
  FLOATING_CONSTANT,
  CHARACTER_CONSTANT,
  STRING_LITERAL,
  /** An operator or punctuator. */
  PUNCTUATOR,
  /** An {@code <h-char-sequence>} or {@code "q-char-sequence"} header name. */
  HEADER_NAME,
  /** A non-white-space character that is not part of any preprocessing-token grammar. */
  OTHER,

  /** A line break; dropped on conversion. */
  NEWLINE,

  /** The token ending every tokenized file. */
  END_OF_FILE;

  /** @return whether tokens of this kind can remain after conversion. */
  public boolean isConverted() {
    // These are the four kinds that convert never outputs: PP_NUMBER is converted, OTHER and
    // NEWLINE are dropped, and HEADER_NAME throws.
    return this != PP_NUMBER && this != HEADER_NAME && this != NEWLINE && this != OTHER;
  }
}
