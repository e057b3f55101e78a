/*
 * Copies digits of the given radix from the token text, starting at from, into digits, and returns
 * the index of the first character that is neither such a digit nor a separator. Separators are
 * skipped, but each one is reported unless a digit lies on both sides.
 */
package telretra.lang.lex;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;

/** Scans digit sequences of a given radix, checking digit separators. */
final class DigitSequences {
  private DigitSequences() {}

  static int scan(
      final Token token,
      final int from,
      final int radix,
      final StringBuilder digits,
      final DiagnosticSink sink) {
    final String text = token.text();
    int i = from;
    for (; i < text.length(); i++) {
      final char c = text.charAt(i);
      if (CharacterClasses.isDigit(c, radix)) digits.append(c);
      else if (c == '\'') {
        final boolean afterDigit = i > from
            && CharacterClasses.isDigit(text.charAt(i - 1), radix);
        final boolean beforeDigit = i + 1 < text.length()
            && CharacterClasses.isDigit(text.charAt(i + 1), radix);
        // In 1''2 both separators are reported, since each has the other as a neighbour.
        if (!afterDigit || !beforeDigit)
          sink.report(
              DiagnosticCode.INVALID_DIGIT_SEPARATOR, TokenSpans.within(token, i, 1), "literal", text);
      } else break;
    }
    return i;
  }
}
