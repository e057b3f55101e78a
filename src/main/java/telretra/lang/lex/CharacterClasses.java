/*
 * Character tests for the lexer: digits in radixes 2, 8, 10 and 16, hex digit values, ASCII and
 * extended identifier characters, whitespace, newlines, and the range rules for universal
 * character names.
 */
package telretra.lang.lex;

/** Source-program character predicates and universal-character-name scalar-value checks. */
final class CharacterClasses {
  static final int MAX_CODE_POINT = 0x10FFFF;

  /**
   * A fixed exclusion list applied on top of Character's identifier predicates; between 0xFE70 and
   * 0xFE7E only even values are excluded, so 0xFE70 is out and 0xFE71 is not.
   */
  private static boolean isExcludedFromXidContinue(final int codePoint) {
    return codePoint == 0x37A
        || codePoint == 0x2E2F
        || codePoint == 0x309B
        || codePoint == 0x309C
        || codePoint >= 0xFC5E && codePoint <= 0xFC63
        || codePoint == 0xFDFA
        || codePoint == 0xFDFB
        || codePoint >= 0xFE70 && codePoint <= 0xFE7E && (codePoint & 1) == 0;
  }

  private static boolean isExcludedFromXidStart(final int codePoint) {
    // Start excludes everything continue excludes plus two more code points.
    return isExcludedFromXidContinue(codePoint) || codePoint == 0xFF9E || codePoint == 0xFF9F;
  }

  private CharacterClasses() {}

  static boolean isDigit(final int c) {
    return c >= '0' && c <= '9';
  }

  static boolean isDigit(final int c, final int radix) {
    return switch (radix) {
      case 2 -> c == '0' || c == '1';
      case 8 -> c >= '0' && c <= '7';
      case 10 -> isDigit(c);
      case 16 -> isHexDigit(c);
      // Any other radix is a caller error and throws.
      default -> throw new IllegalArgumentException("Unsupported radix " + radix);
    };
  }

  static boolean isHexDigit(final int c) {
    return isDigit(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
  }

  static int hexValue(final int c) {
    // Callers must pass a hex digit; anything else falls to the uppercase branch, so 'g' yields
    // 48.
    if (isDigit(c)) return c - '0';
    return c >= 'a' && c <= 'f' ? c - 'a' + 10 : c - 'A' + 10;
  }

  static boolean isAsciiNondigit(final int c) {
    return c == '_' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
  }

  static boolean isAsciiIdentifierPart(final int c) {
    return isAsciiNondigit(c) || isDigit(c);
  }

  static boolean isExtendedIdentifierStart(final int codePoint) {
    // Only code points from 0x80 up qualify, so ASCII letters and underscore go through
    // isAsciiNondigit; ignorable code points are refused.
    return codePoint >= 0x80
        && Character.isUnicodeIdentifierStart(codePoint)
        && !Character.isIdentifierIgnorable(codePoint)
        && !isExcludedFromXidStart(codePoint);
  }

  static boolean isExtendedIdentifierPart(final int codePoint) {
    return codePoint >= 0x80
        && Character.isUnicodeIdentifierPart(codePoint)
        && !Character.isIdentifierIgnorable(codePoint)
        && !isExcludedFromXidContinue(codePoint);
  }

  static boolean isValidUniversalCharacterName(final long codePoint) {
    if (codePoint < 0xA0) return codePoint == '$' || codePoint == '@' || codePoint == '`';
    if (codePoint >= 0xD800 && codePoint <= 0xDFFF) return false;
    return codePoint <= MAX_CODE_POINT;
  }

  static boolean isHorizontalWhitespace(final int c) {
    return c == ' ' || c == '\t' || c == '\f' || c == 0x0B;
  }

  static boolean isNewline(final int c) {
    return c == '\n' || c == '\r';
  }
}
