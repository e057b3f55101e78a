/*
 * Appends the code units that one decoded character contributes to a literal, chosen by prefix. A
 * numeric escape passes through as one unit, clamped with a diagnostic to the prefix's largest
 * unit. Other scalars become UTF-8 bytes for no prefix and u8, one UTF-16 unit or a surrogate pair
 * for u, and a single unit for U and L.
 */
package telretra.lang.lex;

import java.util.List;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;

/** Encodes decoded source scalars into the prefixed literal's code-unit representation. */
final class CodeUnits {
  private CodeUnits() {}

  static void encode(
      final Token token,
      final EscapeSequences.DecodedCharacter character,
      final EncodingPrefix prefix,
      final List<Long> out,
      final DiagnosticSink sink) {
    if (character.numeric()) {
      if (character.value() > prefix.maxCodeUnit()) {
        sink.report(
            DiagnosticCode.CHARACTER_CONSTANT_OUT_OF_RANGE,
            TokenSpans.within(token, character.offset(), character.length()),
            "literal",
            token.text());
        // Clamps rather than truncates: '\x100' with no prefix adds 0xFF.
        out.add(prefix.maxCodeUnit());
      } else {
        out.add(character.value());
      }
      return;
    }
    final int codePoint = (int) character.value();
    switch (prefix) {
      case NONE, UTF8 -> appendUtf8(codePoint, out);
      case UTF16 -> {
        if (codePoint >= 0x10000) {
          out.add((long) Character.highSurrogate(codePoint));
          out.add((long) Character.lowSurrogate(codePoint));
        } else out.add((long) codePoint);
      }
      case UTF32, WIDE -> out.add((long) codePoint);
    }
  }

  private static void appendUtf8(final int codePoint, final List<Long> out) {
    if (codePoint < 0x80) {
      out.add((long) codePoint);
    } else if (codePoint < 0x800) {
      out.add(0xC0L | (codePoint >> 6));
      out.add(0x80L | (codePoint & 0x3F));
    } else if (codePoint < 0x10000) {
      out.add(0xE0L | (codePoint >> 12));
      out.add(0x80L | ((codePoint >> 6) & 0x3F));
      out.add(0x80L | (codePoint & 0x3F));
    } else {
      // For example U+1F600 gives F0 9F 98 80.
      out.add(0xF0L | (codePoint >> 18));
      out.add(0x80L | ((codePoint >> 12) & 0x3F));
      out.add(0x80L | ((codePoint >> 6) & 0x3F));
      out.add(0x80L | (codePoint & 0x3F));
    }
  }
}
