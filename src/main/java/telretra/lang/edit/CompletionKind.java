package telretra.lang.edit;

/** The category of a completion candidate. */
public enum CompletionKind {
  /**
   * This kind is also used for label symbols.
   */
  VARIABLE,
  PARAMETER,
  FUNCTION,
  TYPEDEF,
  ENUM_CONSTANT,
  MACRO,
  MEMBER,
  LIBRARY_FUNCTION,
  HEADER,
  KEYWORD,
  SNIPPET,
  /** The disclosed summary naming how many withheld features matched the prefix. */
  LOCKED_SUMMARY
}
