package telretra.lang.lex;

import telretra.lang.source.Span;

/** Sub-spans of token spellings. */
final class TokenSpans {
  private TokenSpans() {}

  /**
   * The span of {@code offset}/{@code length} within the token spelling, when the token's span is
   * its own origin and covers exactly its text; otherwise the whole-token span.
   */
  static Span within(final Token token, final int offset, final int length) {
    final Span span = token.span();
    // If the token was copied, or its span length differs from its text, offsets in the text do
    // not map onto the source, so the whole span is used.
    if (span.isNone() || !span.equals(token.origin()) || span.length() != token.text().length()) {
      return span;
    }
    // For example, with a span starting at 100, offset 2 and length 3 give [102, 105).
    return new Span(span.sourceId(), span.start() + offset, span.start() + offset + length);
  }
}
