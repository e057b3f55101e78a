/*
 * Turns a character-constant token into its prefix, the characters it denotes and its value. parse
 * decodes escapes and has CodeUnits encode each character for the prefix; valueOf then derives the
 * value. A single unit is narrowed or kept per prefix, several units on a prefixed literal keep
 * only the last, and several on an unprefixed one are packed big-endian into an int. Problems are
 * reported to the sink, but a value is still returned.
 */
package telretra.lang.lex;

import java.util.ArrayList;
import java.util.List;

import telretra.compat.MatchException;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;

/** A parsed character constant: its decoded characters and its computed value. */
public record CharacterLiteral(EncodingPrefix prefix, List<Integer> characters, long value) {
  public CharacterLiteral {
    // Stores an unmodifiable copy, so later changes to the caller's list do not show through.
    characters = List.copyOf(characters);
  }

  public static CharacterLiteral parse(final Token token, final DiagnosticSink sink) {
    if (token.kind() != TokenKind.CHARACTER_CONSTANT)
      throw new IllegalArgumentException("Not a character constant: " + token);
    final List<EscapeSequences.DecodedCharacter> decoded = EscapeSequences.decode(token, sink);
    final EncodingPrefix prefix = EncodingPrefix.ofLiteral(token.text());
    final List<Integer> characters = new ArrayList<>(decoded.size());
    final List<Long> units = new ArrayList<>(decoded.size());
    for (final EscapeSequences.DecodedCharacter character : decoded) {
      // Decoded values are longs; clamping keeps a huge numeric escape within int.
      characters.add((int) Math.min(character.value(), Integer.MAX_VALUE));
      CodeUnits.encode(token, character, prefix, units, sink);
    }
    // A literal with no code units is reported and gets value 0.
    if (units.isEmpty()) {
      sink.report(
          DiagnosticCode.EMPTY_CHARACTER_CONSTANT, token.span());
      return new CharacterLiteral(prefix, characters, 0);
    }
    return new CharacterLiteral(prefix, characters, valueOf(token, prefix, units, sink));
  }

  private static long valueOf(
      final Token token,
      final EncodingPrefix prefix,
      final List<Long> units,
      final DiagnosticSink sink) {
    if (units.size() == 1) {
      final long unit = units.get(0);
      return switch (prefix) {
        // Plain char is treated as signed; the cast truncates to it.
        case NONE -> (byte) unit;
        // Wide units narrow to int, so a unit of 0xFFFFFFFF becomes -1.
        case WIDE -> (int) unit;
        case UTF8, UTF16, UTF32 -> unit;
      };
    }
    if (prefix != EncodingPrefix.NONE) {
      sink.report(
          DiagnosticCode.CHARACTER_CONSTANT_OUT_OF_RANGE, token.span(), "literal", token.text());
      // Evaluates the last unit alone, so u'ab' takes the value of u'b' after the report.
      return valueOf(token, prefix, units.subList(units.size() - 1, units.size()), sink);
    }
    if (units.size() > Integer.BYTES) {
      sink.report(
          DiagnosticCode.CHARACTER_CONSTANT_OUT_OF_RANGE, token.span(), "literal", token.text());
    } else {
      sink.report(
          DiagnosticCode.MULTI_CHARACTER_CONSTANT, token.span(), "literal", token.text());
    }
    int folded = 0;
    // Packs units big-endian, so 'ab' gives 0x6162; beyond four units the high bytes shift out and
    // only the last four remain.
    for (final long unit : units) folded = (folded << Byte.SIZE) | (int) unit;
    return folded;
  }
}
