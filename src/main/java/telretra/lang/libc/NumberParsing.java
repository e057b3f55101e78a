package telretra.lang.libc;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Shared numeric parsing semantics for the C library functions.
 *
 * <p>Integer parsing follows C17 7.22.1.4: optional whitespace, an optional sign, a prefix selected
 * or inferred by {@code base}, digits valid in that base, and (for a signed conversion) saturation
 * at the signed 64-bit bounds. Floating parsing follows C17 7.22.1.3: a {@code strtod}-style
 * grammar that also recognises the "inf" and "nan" spellings. The parsers work on plain byte
 * arrays and return value types, so the grammar is testable without a virtual machine.
 */
final class NumberParsing {

  private NumberParsing() {}

  /**
   * Result of an integer conversion: the reduced value, whether the magnitude did not fit its range
   * (saturated at the target bounds), the number of bytes consumed, and whether the base was
   * invalid (the subject sequence consumed zero bytes and the value is zero).
   */
  record IntegerResult(long value, boolean overflow, int consumed, boolean invalidBase) {}

  /**
   * Result of a floating conversion: the value, whether it over- or underflowed its target type,
   * and the number of bytes consumed.
   */
  record FloatingResult(double value, boolean outOfRange, int consumed) {}

  /**
   * Parses {@code text} as an integer per C17 7.22.1.4. Base 0 selects octal, hexadecimal or
   * decimal; bases 2-36 are supported. Unsigned results are returned as their 64-bit pattern and
   * saturate only at {@code 0xFF..F}.
   */
  static IntegerResult parseInteger(byte[] text, int base, boolean unsigned) {
    // An out-of-range base reports invalidBase with nothing consumed, before whitespace or sign
    // are looked at.
    if (base != 0 && (base < 2 || base > 36)) {
      return new IntegerResult(0, false, 0, true);
    }
    int i = skipSpace(text, 0);
    boolean negative = false;
    if (i < text.length && (text[i] == '+' || text[i] == '-')) {
      negative = text[i] == '-';
      i++;
    }
    int radix = base;
    // The 0x prefix is taken only when a hex digit follows it. For "0xg" the subject is just "0",
    // which parses as one octal or hex digit and stops at 'x'.
    if ((radix == 0 || radix == 16)
        && i + 1 < text.length
        && text[i] == '0'
        && (text[i + 1] == 'x' || text[i + 1] == 'X')
        && i + 2 < text.length
        && digitValue(text[i + 2]) < 16) {
      i += 2;
      radix = 16;
    } else if (radix == 0) {
      // With base 0, a leading '0' selects octal, and that '0' is then read as an ordinary octal
      // digit.
      radix = i < text.length && text[i] == '0' ? 8 : 10;
    }
    int digitsStart = i;
    long value = 0;
    boolean overflow = false;
    // This is the largest value that can be multiplied by radix without passing 2^64-1. For radix
    // 10 it is 1844674407370955161.
    long limit = Long.divideUnsigned(-1L, radix);
    for (; i < text.length; i++) {
      int digit = digitValue(text[i]);
      if (digit >= radix) {
        break;
      }
      if (Long.compareUnsigned(value, limit) > 0) {
        overflow = true;
        // After overflow, digits are still consumed, so consumed covers the whole digit run even
        // though the value is no longer tracked.
        continue;
      }
      long product = value * radix;
      // Accept the digit only while product + digit stays at or below 2^64-1, i.e. while product
      // <= (2^64-1) - digit as unsigned values.
      if (Long.compareUnsigned(product, -1L - digit) > 0) {
        overflow = true;
        continue;
      }
      value = product + digit;
    }
    // With no digits, consumed is 0 even when whitespace or a sign was skipped, so the caller's
    // end pointer stays at the start.
    if (i == digitsStart) {
      return new IntegerResult(0, false, 0, false);
    }
    if (unsigned) {
      // An unsigned result is negated modulo 2^64, so "-1" yields all ones. Overflow yields all
      // ones whatever the sign.
      return overflow
          ? new IntegerResult(-1, true, i, false)
          : new IntegerResult(negative ? -value : value, false, i, false);
    }
    long bound = negative ? Long.MIN_VALUE : Long.MAX_VALUE;
    // A negative magnitude may reach 2^63, which is Long.MIN_VALUE read as unsigned. Negating it
    // then wraps to Long.MIN_VALUE itself.
    boolean magnitudeTooBig =
        overflow || Long.compareUnsigned(value, negative ? Long.MIN_VALUE : Long.MAX_VALUE) > 0;
    if (magnitudeTooBig) {
      return new IntegerResult(bound, true, i, false);
    }
    return new IntegerResult(negative ? -value : value, false, i, false);
  }

  /**
   * Canonical negative-quiet-NaN bit pattern used for {@code nan} with a minus sign, since the
   * host's {@code Double.NaN} is the positive form.
   */
  static final double NEGATIVE_NAN = Double.longBitsToDouble(0xFFF8000000000000L);

  /** Parses {@code text} as a {@code double} per C17 7.22.1.3 (leading whitespace allowed). */
  static FloatingResult parseDouble(byte[] text) {
    return parseFloating(text, false);
  }

  /** Parses {@code text} as a {@code float} per C17 7.22.1.3 (leading whitespace allowed). */
  static FloatingResult parseFloat(byte[] text) {
    return parseFloating(text, true);
  }

  private static FloatingResult parseFloating(byte[] text, boolean single) {
    int i = skipSpace(text, 0);
    boolean negative = false;
    if (i < text.length && (text[i] == '+' || text[i] == '-')) {
      negative = text[i] == '-';
      i++;
    }
    // ISO-8859-1 maps each byte to one char, so offsets in rest line up with byte offsets.
    // Locale.ROOT keeps the case mapping independent of the host locale.
    String rest =
        new String(text, i, text.length - i, java.nio.charset.StandardCharsets.ISO_8859_1)
            .toLowerCase(Locale.ROOT);
    if (rest.startsWith("inf")) {
      // Only "inf" or the full "infinity" is consumed. "infin" consumes 3 bytes.
      int consumed = i + (rest.startsWith("infinity") ? 8 : 3);
      double value = negative ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
      return new FloatingResult(value, false, consumed);
    }
    if (rest.startsWith("nan")) {
      int consumed = i + 3;
      // A parenthesised n-char sequence counts only when its ')' is found; otherwise just "nan" is
      // consumed. The payload does not affect the value.
      if (consumed < text.length && text[consumed] == '(') {
        int scan = consumed + 1;
        while (scan < text.length && isNanChar(text[scan])) {
          scan++;
        }
        if (scan < text.length && text[scan] == ')') {
          consumed = scan + 1;
        }
      }
      double value = negative ? NEGATIVE_NAN : Double.NaN;
      return new FloatingResult(value, false, consumed);
    }
    // Unlike the integer parser, no hex digit is required after the prefix here. A bare "0x" is
    // handled where no digits are found.
    boolean hex = i + 1 < text.length && text[i] == '0' && (text[i + 1] == 'x' || text[i + 1] == 'X');
    int numberStart = hex ? i + 2 : i;
    int radix = hex ? 16 : 10;
    int cursor = numberStart;
    boolean digits = false;
    boolean significantDigit = false;
    while (cursor < text.length && digitValue(text[cursor]) < radix) {
      // Records whether any digit is nonzero, so a result that rounded to zero or subnormal can be
      // told apart from a literal zero.
      significantDigit |= text[cursor] != '0';
      cursor++;
      digits = true;
    }
    if (cursor < text.length && text[cursor] == '.') {
      cursor++;
      while (cursor < text.length && digitValue(text[cursor]) < radix) {
        significantDigit |= text[cursor] != '0';
        cursor++;
        digits = true;
      }
    }
    if (!digits) {
      if (hex) {
        // "0x" with no hexdigits: the subject is the leading "0".
        return new FloatingResult(negative ? -0.0 : 0.0, false, i + 1);
      }
      // With no digits at all (e.g. "." or "+"), nothing is consumed, and the sign is not applied
      // to the zero.
      return new FloatingResult(0.0, false, 0);
    }
    byte exponentMarker = hex ? (byte) 'p' : (byte) 'e';
    boolean hasExponent = false;
    // OR-ing 0x20 folds an ASCII uppercase letter to lowercase, so 'E' and 'P' match too. Exponent
    // digits are always decimal.
    if (cursor < text.length && (text[cursor] | 0x20) == exponentMarker) {
      int scan = cursor + 1;
      if (scan < text.length && (text[scan] == '+' || text[scan] == '-')) {
        scan++;
      }
      int exponentDigits = scan;
      while (scan < text.length && digitValue(text[scan]) < 10) {
        scan++;
      }
      // A marker with no digits after it is left unconsumed: "1e+" consumes only "1".
      if (scan > exponentDigits) {
        hasExponent = true;
        cursor = scan;
      }
    }
    // The literal excludes the sign and the 0x prefix. The sign is applied to the parsed value at
    // the end.
    String literal =
        new String(text, numberStart, cursor - numberStart, java.nio.charset.StandardCharsets.ISO_8859_1);
    if (hex) {
      // Java requires a binary exponent on hexadecimal literals; a missing one means p0.
      literal = "0x" + (hasExponent ? literal : literal + "p0");
    } else if (literal.startsWith(".")) {
      literal = "0" + literal;
    }
    boolean outOfRange;
    double value;
    if (single) {
      // The float path parses straight to float rather than rounding through double.
      float parsed = Float.parseFloat(literal);
      value = parsed;
      // Underflow is reported for any nonzero input whose result is below the normal range. For
      // float, "1e-40" parses to a subnormal and is flagged, and "1e-50" parses to zero and is
      // flagged.
      outOfRange = Float.isInfinite(parsed) || (significantDigit && Math.abs(parsed) < Float.MIN_NORMAL);
    } else {
      double parsed = Double.parseDouble(literal);
      value = parsed;
      outOfRange = Double.isInfinite(parsed) || (significantDigit && Math.abs(parsed) < Double.MIN_NORMAL);
    }
    // The sign is applied after parsing, so "-0" gives -0.0.
    return new FloatingResult(negative ? -value : value, outOfRange, cursor);
  }

  /** Returns the index of the first byte at or after {@code from} that is not C white space. */
  static int skipSpace(byte[] text, int from) {
    int i = from;
    // Masking passes bytes 0x80..0xFF as 128..255 rather than as negative values.
    while (i < text.length && Ctype.isSpace(text[i] & 0xFF)) {
      i++;
    }
    return i;
  }

  /** The value of {@code b} as a digit, or a large sentinel when it is not a digit. */
  private static int digitValue(byte b) {
    if (b >= '0' && b <= '9') {
      return b - '0';
    }
    if (b >= 'a' && b <= 'z') {
      return b - 'a' + 10;
    }
    if (b >= 'A' && b <= 'Z') {
      return b - 'A' + 10;
    }
    // 99 is above every supported radix (at most 36), so callers reject a byte by testing digit <
    // radix. Negative bytes also land here.
    return 99;
  }

  /** Whether {@code b} is an n-char of the C17 7.22.1.3 {@code nan-sequence} (alphanumeric or '_'). */
  private static boolean isNanChar(byte b) {
    // A digit value below 36 covers exactly 0-9, a-z and A-Z.
    return digitValue(b) < 36 || b == '_';
  }
}
