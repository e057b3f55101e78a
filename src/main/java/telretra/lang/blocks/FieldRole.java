package telretra.lang.blocks;

/** What a field of a block is. */
public enum FieldRole {
  NAME,
  KEYWORD,
  /** The spelling of an operator. */
  OPERATOR,
  /** The spelling of a literal. */
  LITERAL,
  POINTER,
  ELLIPSIS,
  GROUP,
  ATTRIBUTE,
  HEADER,
  TEXT,
  NOTE
}
