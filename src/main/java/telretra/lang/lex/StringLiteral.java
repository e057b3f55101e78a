package telretra.lang.lex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticSink;

/**
 * A decoded string literal constant: the code units of the literal's characters followed by a
 * terminating null character, in the encoding of its prefix.
 *
 * <p>Adjacent string literals are concatenated before encoding; unprefixed literals take the
 * prefix of the others, and concatenating literals with two different prefixes is reported.
 */
public final class StringLiteral {
  private final EncodingPrefix prefix;
  // null-terminated
  private final int[] codeUnits;

  public StringLiteral(final EncodingPrefix prefix, final int[] codeUnits) {
    this.prefix = prefix;
    // The array is copied so later changes to the caller's array cannot alter this literal, which
    // equals and hashCode compare by content.
    this.codeUnits = codeUnits.clone();
  }

  /**
   * Decode one or more adjacent string literal tokens into the string value: the common prefix,
   * escape sequences, the concatenated content and the terminating null. Every element must be a
   * {@link TokenKind#STRING_LITERAL}.
   */
  public static StringLiteral decode(final List<Token> tokens, final DiagnosticSink sink) {
    // An empty list has no prefix or text to decode, so it is rejected rather than yielding a bare
    // terminator.
    if (tokens.isEmpty()) {
      throw new IllegalArgumentException("A string literal needs at least one token");
    }
    // the first explicit prefix decides the encoding
    EncodingPrefix prefix = EncodingPrefix.NONE;
    for (final Token token : tokens) {
      if (token.kind() != TokenKind.STRING_LITERAL) {
        throw new IllegalArgumentException("Not a string literal: " + token);
      }
      final EncodingPrefix own = EncodingPrefix.ofLiteral(token.text());
      if (own == EncodingPrefix.NONE) {
        continue; // unprefixed literals take the prefix of the others
      }
      // Only the first explicit prefix is adopted. A later, different prefix is reported, and
      // decoding continues in the first prefix's encoding.
      if (prefix == EncodingPrefix.NONE) {
        prefix = own;
      } else if (own != prefix) {
        sink.report(
            DiagnosticCode.INVALID_ENCODING_PREFIX, token.span(), "prefix", own.spelling(), "previous", prefix.spelling());
        // reported, but the first prefix wins
      }
    }
    // Each token is decoded and encoded in order, so the code units follow the order of the
    // adjacent literals.
    final List<Long> units = new ArrayList<>();
    for (final Token token : tokens) {
      for (final EscapeSequences.DecodedCharacter character : EscapeSequences.decode(token, sink)) {
        CodeUnits.encode(token, character, prefix, units, sink);
      }
    }
    // the terminating null character
    units.add(0L);
    final int[] codeUnits = new int[units.size()];
    for (int index = 0; index < codeUnits.length; index++) {
      // Unboxes, then keeps the low 32 bits of each unit.
      codeUnits[index] = (int) (long) units.get(index);
    }
    return new StringLiteral(prefix, codeUnits);
  }

  /** @return the literal's encoding prefix (the common encoding of adjacent literals). */
  public EncodingPrefix prefix() {
    return prefix;
  }

  /** @return a copy of the code units, with the terminating null included. */
  public int[] codeUnits() {
    // A copy, so callers cannot change the stored units.
    return codeUnits.clone();
  }

  /** @return the number of code units, null terminator included. */
  public int length() {
    return codeUnits.length;
  }

  /** The byte form of a byte-encoded string, each code unit truncated to a byte. */
  public byte[] bytes() {
    if (!prefix.isByteEncoded()) {
      throw new IllegalStateException("Not a byte-encoded string literal: " + this);
    }
    final byte[] bytes = new byte[codeUnits.length];
    for (int index = 0; index < bytes.length; index++) {
      // Keeps the low 8 bits, so a unit 0x1FF becomes the byte 0xFF, which is -1 as a Java byte.
      bytes[index] = (byte) codeUnits[index];
    }
    return bytes;
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof final StringLiteral that
        && prefix == that.prefix
        && Arrays.equals(codeUnits, that.codeUnits);
  }

  @Override
  public int hashCode() {
    // Combines the same fields that equals compares, so equal literals hash alike.
    return 31 * prefix.hashCode() + Arrays.hashCode(codeUnits);
  }

  @Override
  public String toString() {
    return "StringLiteral[" + prefix + ", " + Arrays.toString(codeUnits) + "]";
  }
}
