/*
 * Lists literal encoding prefixes with their spelling and code-unit width, and finds a literal's
 * prefix from its text.
 */
package telretra.lang.lex;

public enum EncodingPrefix {
  NONE("", Byte.SIZE),
  UTF8("u8", Byte.SIZE),
  UTF16("u", Short.SIZE),
  UTF32("U", Integer.SIZE),
  WIDE("L", Integer.SIZE);

  private final String spelling;
  private final int codeUnitBits;

  EncodingPrefix(final String spelling, final int codeUnitBits) {
    this.spelling = spelling;
    this.codeUnitBits = codeUnitBits;
  }

  public String spelling() {
    return spelling;
  }

  public int codeUnitBits() {
    return codeUnitBits;
  }

  public long maxCodeUnit() {
    // 8 bits give 0xFF and 32 bits give 0xFFFFFFFF.
    return (1L << codeUnitBits) - 1;
  }

  public boolean isByteEncoded() {
    return codeUnitBits == Byte.SIZE;
  }

  public static EncodingPrefix ofLiteral(final String text) {
    // NONE is tried first but matches only text that starts with a quote, so u8'x' falls through
    // to UTF8, whose two-letter spelling is followed by the quote.
    for (final EncodingPrefix prefix : values()) {
      final int length = prefix.spelling.length();
      if (text.length() > length
          && text.startsWith(prefix.spelling)
          && isQuote(text.charAt(length))) return prefix;
    }
    throw new IllegalArgumentException("Not a character constant or string literal: " + text);
  }

  private static boolean isQuote(final char c) {
    return c == '"' || c == '\'';
  }
}
