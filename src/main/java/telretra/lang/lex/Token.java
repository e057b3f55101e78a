package telretra.lang.lex;

import java.util.Optional;

import telretra.lang.source.Span;

/**
 * A token with a source location, a <b>pure value</b>.
 *
 * <p>A token carries two locations: {@link #span} is where the token is reported, {@link #origin}
 * points at the source text this token came from. For everything the lexer produced they are
 * equal; for a token copied by macro expansion {@code span} is the expansion site and
 * {@code origin} the replacement-list element.
 */
public record Token(TokenKind kind, String text, Span span, Span origin, int flags) {
  /** Whitespace (incl. comments) precedes the token. */
  public static final int LEADING_WHITESPACE = 0b1;
  /** First token of a source line. */
  public static final int START_OF_LINE = 0b10;
  /** A token produced by macro expansion. */
  public static final int FROM_MACRO_EXPANSION = 0b100;
  /** An identifier not eligible for further macro replacement ("blue paint"). */
  public static final int NO_EXPAND = 0b1000;

  /** A token whose spelling and origin are the same span. */
  public Token(final TokenKind kind, final String text, final Span span, final int flags) {
    // The span doubles as the origin, the form of a lexer-produced token.
    this(kind, text, span, span, flags);
  }

  public Token(final TokenKind kind, final String text, final Span span) {
    this(kind, text, span, span, 0);
  }

  /** The end-of-file token, which always starts a line. */
  public static Token endOfFile(final Span span) {
    // The end-of-file token has empty text and always carries START_OF_LINE.
    return new Token(TokenKind.END_OF_FILE, "", span, span, START_OF_LINE);
  }

  public boolean has(final int flag) {
    // A mask with several bits is true if any one of them is set.
    return (flags & flag) != 0;
  }

  public Token with(final int flag) {
    // Returns this when the flag is already set, and otherwise a copy with only that bit added.
    return has(flag) ? this : new Token(kind, text, span, origin, flags | flag);
  }

  public Token without(final int flag) {
    // Clears only the given bits and returns this when none of them were set.
    return has(flag) ? new Token(kind, text, span, origin, flags & ~flag) : this;
  }

  /** The retagged copy a macro expansion substitutes: same contents, expansion site. */
  public Token expandedAt(final Span newSpan) {
    // The origin and the existing flags, NO_EXPAND included, are kept; only the span changes and
    // FROM_MACRO_EXPANSION is added.
    return new Token(kind, text, newSpan, origin, flags | FROM_MACRO_EXPANSION);
  }

  public boolean is(final Punctuator punctuator) {
    return kind == TokenKind.PUNCTUATOR && punctuator() == punctuator;
  }

  public boolean is(final Keyword keyword) {
    return kind == TokenKind.KEYWORD && keyword() == keyword;
  }

  public boolean isIdentifier(final String name) {
    return kind == TokenKind.IDENTIFIER && text.equals(name);
  }

  public boolean isEndOfFile() {
    return kind == TokenKind.END_OF_FILE;
  }

  /** @return the punctuator spelled by this token; only valid for {@link TokenKind#PUNCTUATOR}. */
  public Punctuator punctuator() {
    if (kind != TokenKind.PUNCTUATOR) {
      throw new IllegalStateException("Not a punctuator: " + this);
    }
    // A PUNCTUATOR token whose text spells no known punctuator throws, rather than returning an
    // empty result like asPunctuator.
    return Punctuator.of(text)
        .orElseThrow(() -> new IllegalStateException("Unknown punctuator spelling " + text));
  }

  /** @return the keyword spelled by this token; only valid for {@link TokenKind#KEYWORD}. */
  public Keyword keyword() {
    if (kind != TokenKind.KEYWORD) {
      throw new IllegalStateException("Not a keyword: " + this);
    }
    return Keyword.of(text).orElseThrow(() -> new IllegalStateException("Unknown keyword spelling " + text));
  }

  public Optional<Punctuator> asPunctuator() {
    // Returns empty instead of throwing, both for other kinds and for unknown spellings.
    return kind == TokenKind.PUNCTUATOR ? Punctuator.of(text) : Optional.empty();
  }

  public Optional<Keyword> asKeyword() {
    return kind == TokenKind.KEYWORD ? Keyword.of(text) : Optional.empty();
  }

  @Override
  public String toString() {
    return kind + "(" + text + ")@" + span;
  }
}
