package telretra.lang.lex;

import java.util.ArrayList;
import java.util.List;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;

/**
 * Turns a quoted literal token into the source characters it denotes: simple and numeric
 * escapes, and universal character names. Numeric escapes produce <i>code units</i> (range-checked
 * later against the prefix); universal character names and ordinary characters produce Unicode
 * scalar values.
 */
final class EscapeSequences {
  /**
   * Cap for hex escapes. Once the value exceeds it, it is pinned back, so the long never
   * overflows. The value still stays above every prefix's maximum code unit.
   */
  private static final long OVERFLOWED = 1L << 40;

  private EscapeSequences() {}

  /**
   * One decoded source character or escape.
   *
   * @param value the code-unit value (numeric escape) or scalar value (character, universal name)
   * @param numeric whether this came from a numeric escape and so is an already-encoded code unit
   * @param offset token-relative offset of the decoded sequence
   * @param length source length of the decoded sequence
   */
  record DecodedCharacter(long value, boolean numeric, int offset, int length) {}

  /**
   * Starts after the prefix and opening quote. It stops at the matching quote, which is not
   * included, or at the end of the text when no quote closes it.
   */
  static List<DecodedCharacter> decode(final Token token, final DiagnosticSink sink) {
    final String text = token.text();
    final EncodingPrefix prefix = EncodingPrefix.ofLiteral(text);
    final char quote = text.charAt(prefix.spelling().length());
    final List<DecodedCharacter> characters = new ArrayList<>();
    int i = prefix.spelling().length() + 1;
    while (i < text.length()) {
      final char c = text.charAt(i);
      if (c == quote) break;
      if (c == '\\') {
        i = decodeEscape(token, i, characters, sink);
      } else {
        // codePointAt joins surrogate pairs, so a supplementary character is one entry of length
        // 2.
        final int codePoint = text.codePointAt(i);
        final int length = Character.charCount(codePoint);
        characters.add(new DecodedCharacter(codePoint, false, i, length));
        i += length;
      }
    }
    return characters;
  }

  private static int decodeEscape(
      final Token token, final int start, final List<DecodedCharacter> out, final DiagnosticSink sink) {
    final String text = token.text();
    // A backslash at the very end is kept as a literal backslash and not reported.
    if (start + 1 >= text.length()) {
      out.add(new DecodedCharacter('\\', false, start, 1));
      return start + 1;
    }
    final char c = text.charAt(start + 1);
    final int simple = simpleEscapeValue(c);
    if (simple >= 0) {
      out.add(new DecodedCharacter(simple, false, start, 2));
      return start + 2;
    }
    // At most three octal digits, so \1234 is \123 followed by '4'. Values up to 0777 can exceed a
    // byte; the range check in CodeUnits catches that.
    if (c >= '0' && c <= '7') {
      int i = start + 1;
      long value = 0;
      for (; i < text.length() && i < start + 4 && text.charAt(i) >= '0' && text.charAt(i) <= '7'; i++) {
        value = (value << 3) | (text.charAt(i) - '0');
      }
      out.add(new DecodedCharacter(value, true, start, i - start));
      return i;
    }
    if (c == 'x') {
      int i = start + 2;
      long value = 0;
      // Hex escapes take any number of digits.
      for (; i < text.length() && CharacterClasses.isHexDigit(text.charAt(i)); i++) {
        value =
            value > OVERFLOWED
                ? OVERFLOWED
                : (value << 4) | CharacterClasses.hexValue(text.charAt(i));
      }
      // \x with no digits is reported and decodes as 'x'.
      if (i == start + 2) {
        sink.report(
            DiagnosticCode.INVALID_ESCAPE_SEQUENCE, TokenSpans.within(token, start, 2), "escape", "\\x");
        out.add(new DecodedCharacter('x', false, start, 2));
        return start + 2;
      }
      out.add(new DecodedCharacter(value, true, start, i - start));
      return i;
    }
    if (c == 'u' || c == 'U') return decodeUniversalCharacterName(token, start, out, sink);
    // Unknown escape: report it, drop the backslash, keep the character.
    final int codePoint = text.codePointAt(start + 1);
    final int length = 1 + Character.charCount(codePoint);
    sink.report(
        DiagnosticCode.INVALID_ESCAPE_SEQUENCE, TokenSpans.within(token, start, length), "escape", text.substring(start, start + length));
    out.add(new DecodedCharacter(codePoint, false, start, length));
    return start + length;
  }

  private static int decodeUniversalCharacterName(
      final Token token, final int start, final List<DecodedCharacter> out, final DiagnosticSink sink) {
    final String text = token.text();
    final int expectedDigits = text.charAt(start + 1) == 'u' ? 4 : 8;
    int i = start + 2;
    long value = 0;
    int digits = 0;
    while (digits < expectedDigits
        && i < text.length()
        && CharacterClasses.isHexDigit(text.charAt(i))) {
      value = (value << 4) | CharacterClasses.hexValue(text.charAt(i));
      i++;
      digits++;
    }
    // Too few digits or an invalid scalar is reported, and '?' replaces the whole consumed
    // sequence.
    if (digits < expectedDigits || !CharacterClasses.isValidUniversalCharacterName(value)) {
      sink.report(
          DiagnosticCode.INVALID_UNIVERSAL_CHARACTER_NAME, TokenSpans.within(token, start, i - start), "name", text.substring(start, i));
      out.add(new DecodedCharacter('?', false, start, i - start));
      return i;
    }
    out.add(new DecodedCharacter(value, false, start, i - start));
    return i;
  }

  private static int simpleEscapeValue(final char c) {
    return switch (c) {
      case '\'' -> '\'';
      case '"' -> '"';
      case '?' -> '?';
      case '\\' -> '\\';
      case 'a' -> 0x07;
      case 'b' -> 0x08;
      case 'f' -> 0x0C;
      case 'n' -> 0x0A;
      case 'r' -> 0x0D;
      case 't' -> 0x09;
      case 'v' -> 0x0B;
      default -> -1;
    };
  }
}
