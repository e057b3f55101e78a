package telretra.lang.libc;

import static java.nio.charset.StandardCharsets.US_ASCII;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;

/**
 * POSIX/C99 `printf` formatting over a sequence of 64-bit argument slots.
 *
 * <p>Each argument arrives as one 64-bit slot (a floating-point value as its 64-bit pattern),
 * consumed strictly in order; a `*` width or precision consumes the next slot. The pointer
 * argument of `%s` is read through {@link Arguments#string}.
 *
 * <p>Running out of arguments mid-string stops with {@link Result.ArgumentsExhausted} rather
 * than returning the partial text.
 */
public final class CFormatter {

  /**
   * Printed by `%s` for a null pointer.
   */
  private static final byte[] NULL_STRING = "(null)".getBytes(US_ASCII);
  /**
   * Printed by `%p` for a null pointer.
   */
  private static final byte[] NIL_POINTER = "(nil)".getBytes(US_ASCII);
  private static final char[] LOWER_HEX = "0123456789abcdef".toCharArray();
  private static final char[] UPPER_HEX = "0123456789ABCDEF".toCharArray();
  private static final int DEFAULT_PRECISION = 6;
  /**
   * The low 52 bits of an IEEE 754 double hold its fraction.
   */
  private static final long FRACTION_MASK = (1L << 52) - 1;
  /** Output length (16 MiB) above which formatting reports {@link Result.Overflow}. */
  public static final int MAX_OUTPUT = 16 << 20;

  /** Supplies the argument slots and the bytes behind `%s` pointers. */
  public interface Arguments {
    boolean hasNext();

    @Nullable Long next();

    /**
     * The NUL-terminated bytes behind {@code pointer}, at most {@code maxLength} when it is not
     * {@code -1}; {@code null} when the memory cannot be read.
     */
    byte @Nullable [] string(long pointer, int maxLength);
  }

  public sealed interface Result {

    final class Formatted implements Result {
      private final byte[] bytes;
      private final long length;

      public Formatted(byte[] bytes, long length) {
        // Copies on the way in and out, so the stored bytes cannot be changed by a caller. length
        // is the full count, past any bytes dropped at the store limit, so it can exceed
        // bytes.length.
        this.bytes = bytes.clone();
        this.length = length;
      }

      public byte[] bytes() {
        return bytes.clone();
      }

      public long length() {
        return length;
      }

      @Override
      public boolean equals(@Nullable Object other) {
        return other instanceof Formatted that && length == that.length && Arrays.equals(bytes, that.bytes);
      }

      @Override
      public int hashCode() {
        return 31 * Arrays.hashCode(bytes) + Long.hashCode(length);
      }

      @Override
      public String toString() {
        return "Formatted[" + new String(bytes, StandardCharsets.UTF_8) + ", " + length + "]";
      }
    }

    record ArgumentsExhausted(int position, String conversion) implements Result {}

    record InvalidConversion(int position, String conversion) implements Result {}

    record MemoryFault(int position) implements Result {}

    record Overflow() implements Result {}
  }

  private final byte[] format;
  private final Arguments arguments;
  private final Output output;

  private CFormatter(byte[] format, Arguments arguments, int maxBytes) {
    this.format = format;
    this.arguments = arguments;
    this.output = new Output(maxBytes);
  }

  /**
   * maxBytes caps the bytes kept; the reported length still counts every byte the format produced.
   */
  public static Result format(byte[] format, Arguments arguments, int maxBytes) {
    return new CFormatter(format, arguments, maxBytes).run();
  }

  private Result run() {
    int index = 0;
    while (index < format.length) {
      byte value = format[index];
      if (value != '%') {
        output.append(value);
        index += 1;
        continue;
      }
      FormatSpec spec = FormatSpec.parse(format, index);
      Result failure = convert(spec);
      if (failure != null) {
        return failure;
      }
      // Checked after every conversion so a runaway format stops early. Output keeps counting past
      // its store limit, so this fires even when maxBytes is small.
      if (output.length > MAX_OUTPUT) {
        return new Result.Overflow();
      }
      index = spec.end();
    }
    // A trailing literal run can cross the limit too.
    if (output.length > MAX_OUTPUT) {
      return new Result.Overflow();
    }
    return new Result.Formatted(output.bytes(), output.length);
  }

  private @Nullable Result convert(FormatSpec spec) {
    if (!spec.isValid()) {
      return invalid(spec);
    }
    if (spec.conversion() == '%') {
      output.append((byte) '%');
      return null;
    }
    // `%n` is reported as an invalid conversion; nothing is written through its pointer.
    if (spec.conversion() == 'n') {
      return invalid(spec);
    }

    boolean leftAdjust = spec.leftAdjust();
    int width = spec.width();
    // -2: the width is given by `*` and taken from the next slot.
    if (width == -2) {
      Long slot = nextSlot();
      if (slot == null) {
        return exhaustedOrFault(spec);
      }
      // The slot is truncated to a C int. Integer.MIN_VALUE cannot be negated, so it clamps to
      // MAX_VALUE and is then rejected by the limit below.
      int value = (int) (long) slot;
      if (value < 0) {
        leftAdjust = true;
        width = value == Integer.MIN_VALUE ? Integer.MAX_VALUE : -value;
      } else {
        width = value;
      }
      if (width > 1048576) {
        return invalid(spec);
      }
    }
    int precision = spec.precision();
    // -2: the precision is given by `*`; a negative one counts as absent (-1).
    if (precision == -2) {
      Long slot = nextSlot();
      if (slot == null) {
        return exhaustedOrFault(spec);
      }
      int value = (int) (long) slot;
      precision = value < 0 ? -1 : value;
      if (precision > 1048576) {
        return invalid(spec);
      }
    }

    Field field;
    // The value slot comes after any `*` width and precision slots, in C's argument order.
    Long slot = nextSlot();
    if (slot == null) {
      return exhaustedOrFault(spec);
    }
    long raw = slot;
    switch (spec.conversion()) {
      case 'd', 'i' -> field = signedInteger(spec, raw, precision);
      case 'u', 'o', 'x', 'X' -> field = unsignedInteger(spec, raw, precision);
      case 'c' -> {
        if (spec.length() == FormatSpec.LengthModifier.L) {
          // `%c` with the `l` modifier is the wide character, unrepresentable here.
          return invalid(spec);
        }
        // Only the low byte of the slot is printed.
        field = new Field("", new byte[] {(byte) raw}, false);
      }
      case 's' -> {
        if (spec.length() == FormatSpec.LengthModifier.L) {
          // `%s` with the `l` modifier is the wide string, unrepresentable here.
          return invalid(spec);
        }
        byte[] text;
        if (raw == 0) {
          // A null pointer prints "(null)" unless a precision shorter than the text asks
          // to print nothing at all.
          text = precision == -1 || precision >= NULL_STRING.length
              ? NULL_STRING : new byte[0];
        } else {
          // POSIX reads at most `precision` bytes and stops at a NUL inside the limit.
          text = arguments.string(raw, precision);
          if (text == null) {
            return new Result.MemoryFault(spec.start());
          }
          // The supplier may return more than precision bytes; the extra bytes are cut here.
          if (precision != -1 && text.length > precision) {
            text = Arrays.copyOf(text, precision);
          }
        }
        field = new Field("", text, false);
      }
      case 'p' -> field = pointer(raw);
      // Every other valid conversion is a floating one; the slot's bits are reinterpreted as a
      // double.
      default -> field = floating(spec, Double.longBitsToDouble(raw), precision);
    }
    // `0` pads integers only when the precision is absent (C17 7.21.6.1).
    emit(field, width, leftAdjust, spec.zeroPad() && field.zeroPadAllowed());
    return null;
  }

  private @Nullable Long nextSlot() {
    return arguments.hasNext() ? arguments.next() : null;
  }

  private Result exhaustedOrFault(FormatSpec spec) {
    // A slot announced but not delivered counts as a memory fault; none left means the arguments
    // ran out.
    return arguments.hasNext()
        ? new Result.MemoryFault(spec.start())
        : new Result.ArgumentsExhausted(spec.start(), spec.spelling(format));
  }

  private Result invalid(FormatSpec spec) {
    return new Result.InvalidConversion(spec.start(), spec.spelling(format));
  }

  /** One rendered conversion: optional sign/radix prefix plus the digits or text. */
  private static final class Field {
    private final String prefix;
    private final byte[] body;
    private final boolean zeroPadAllowed;

    Field(String prefix, byte[] body, boolean zeroPadAllowed) {
      this.prefix = prefix;
      this.body = body;
      this.zeroPadAllowed = zeroPadAllowed;
    }

    String prefix() {
      return prefix;
    }

    byte[] body() {
      return body;
    }

    boolean zeroPadAllowed() {
      return zeroPadAllowed;
    }
  }

  /**
   * Flags, width, and padding. Zero padding goes between the sign and the digits
   * for the numeric conversions, as C specifies; left adjustment always wins over it.
   * A width of -1 means none was given.
   */
  private void emit(Field field, int width, boolean leftAdjust, boolean zeroPad) {
    byte[] prefix = field.prefix().getBytes(US_ASCII);
    long content = prefix.length + (long) field.body().length;
    // Content at least as wide as the field gets no padding; the arithmetic is in long.
    long padding = width == -1 ? 0 : Math.max(0, width - content);
    if (leftAdjust) {
      output.append(prefix);
      output.append(field.body());
      output.repeat((byte) ' ', padding);
    } else if (zeroPad) {
      output.append(prefix);
      output.repeat((byte) '0', padding);
      output.append(field.body());
    } else {
      output.repeat((byte) ' ', padding);
      output.append(prefix);
      output.append(field.body());
    }
  }

  private static Field signedInteger(FormatSpec spec, long raw, int precision) {
    long value = switch (spec.length()) {
      // The slot is cut to the C type, then sign-extended: `%hhd` of 0xFF prints -1.
      case HH -> (byte) raw;
      case H -> (short) raw;
      case NONE -> (int) raw;
      default -> raw;
    };
    boolean negative = value < 0;
    // Dropping the '-' from the text also covers Long.MIN_VALUE, whose negation would overflow.
    String digits = negative ? Long.toString(value).substring(1) : Long.toString(value);
    String prefix;
    if (negative) {
      prefix = "-";
    } else if (spec.plus()) {
      prefix = "+";
    } else if (spec.space()) {
      prefix = " ";
    } else {
      prefix = "";
    }
    return new Field(prefix, applyPrecision(digits, precision), precision == -1);
  }

  private static Field unsignedInteger(FormatSpec spec, long raw, int precision) {
    long value = switch (spec.length()) {
      // `%hhu` of -1 prints 255; `%u` keeps the low 32 bits.
      case HH -> raw & 0xFFL;
      case H -> raw & 0xFFFFL;
      case NONE -> raw & 0xFFFF_FFFFL;
      default -> raw;
    };
    String digits;
    String prefix = "";
    switch (spec.conversion()) {
      case 'o' -> {
        digits = Long.toOctalString(value);
        // `#` forces one leading zero; a value of 0 already has it.
        if (spec.alternate() && !digits.startsWith("0")) {
          digits = "0" + digits;
        }
      }
      case 'x' -> {
        digits = Long.toHexString(value);
        // `#` adds no prefix to zero, as C requires.
        prefix = spec.alternate() && value != 0 ? "0x" : "";
      }
      case 'X' -> {
        digits = Long.toHexString(value).toUpperCase(Locale.ROOT);
        prefix = spec.alternate() && value != 0 ? "0X" : "";
      }
      default -> digits = Long.toUnsignedString(value);
    }
    byte[] body = applyPrecision(digits, precision);
    // Precision 0 erases a zero value, but `#o` must still print one "0".
    if (spec.conversion() == 'o' && spec.alternate() && body.length == 0) {
      body = new byte[] {'0'};
    }
    return new Field(prefix, body, precision == -1);
  }

  /**
   * Pads the digits with leading zeros up to the precision; a precision of 0 turns the
   * digit 0 into nothing.
   */
  private static byte[] applyPrecision(String digits, int precision) {
    if (precision == -1) {
      return digits.getBytes(US_ASCII);
    }
    if (precision == 0 && digits.equals("0")) {
      return new byte[0];
    }
    // A precision never shortens the digits.
    if (digits.length() >= precision) {
      return digits.getBytes(US_ASCII);
    }
    byte[] body = new byte[precision];
    Arrays.fill(body, 0, precision - digits.length(), (byte) '0');
    System.arraycopy(digits.getBytes(US_ASCII), 0, body, precision - digits.length(), digits.length());
    return body;
  }

  private static Field pointer(long address) {
    if (address == 0) {
      return new Field("", NIL_POINTER, false);
    }
    // Unlike the null case, a real pointer accepts zero padding after "0x".
    return new Field("0x", Long.toHexString(address).getBytes(US_ASCII), true);
  }

  private static Field floating(FormatSpec spec, double value, int precision) {
    // The sign is read from the raw bit so -0.0 prints "-0.000000".
    boolean negative = (Double.doubleToRawLongBits(value) & 0x8000_0000_0000_0000L) != 0;
    String prefix = negative ? "-" : spec.plus() ? "+" : spec.space() ? " " : "";
    boolean upper = spec.isUpperCase();
    if (Double.isNaN(value) || Double.isInfinite(value)) {
      // No zero padding applies to these forms.
      String text = Double.isNaN(value) ? "nan" : "inf";
      if (upper) {
        text = text.toUpperCase(Locale.ROOT);
      }
      return new Field(prefix, text.getBytes(US_ASCII), false);
    }
    double magnitude = Math.abs(value);
    String body = switch (Character.toLowerCase(spec.conversion())) {
      case 'f' -> fixed(magnitude, precision == -1 ? DEFAULT_PRECISION : precision,
          spec.alternate());
      case 'e' -> scientific(magnitude, precision == -1 ? DEFAULT_PRECISION : precision,
          spec.alternate(), upper);
      case 'g' -> general(magnitude, precision, spec.alternate(), upper);
      default -> hexadecimal(magnitude, precision, spec.alternate(), upper);
    };
    if (Character.toLowerCase(spec.conversion()) == 'a') {
      // Appended after the sign so zero padding falls between "0x" and the digits, as in
      // "-0x0001p+0".
      prefix += upper ? "0X" : "0x";
    }
    return new Field(prefix, body.getBytes(US_ASCII), true);
  }

  /** Correctly rounded through the exact decimal expansion of the double's bits. */
  private static String fixed(double magnitude, int precision, boolean alternate) {
    // new BigDecimal(double) is exact: 0.1 at precision 6 gives "0.100000".
    String text = scaled(new BigDecimal(magnitude), precision);
    return precision == 0 && alternate ? text + "." : text;
  }

  /**
   * Renders the exact value with {@code scale} fraction digits: rounded half even when it has
   * more, padded with zeros when it has fewer.
   */
  private static String scaled(BigDecimal exact, int scale) {
    // Ties occur only on the exact binary value: 0.125 at scale 2 gives "0.12", 2.5 at scale 0
    // gives "2".
    if (scale <= exact.scale()) {
      return exact.setScale(scale, RoundingMode.HALF_EVEN).toPlainString();
    }
    StringBuilder text = new StringBuilder(exact.toPlainString());
    // An integer value has no point yet: 3 at scale 2 becomes "3." then "3.00".
    if (exact.scale() == 0) {
      text.append('.');
    }
    RuntimeCompat.sbRepeat(text, '0', scale - exact.scale());
    return text.toString();
  }

  private static String scientific(double magnitude, int precision, boolean alternate, boolean upper) {
    Scientific parts = Scientific.of(magnitude, precision);
    StringBuilder text = new StringBuilder();
    text.append(parts.mantissa());
    if (precision == 0 && alternate) {
      text.append('.');
    }
    appendExponent(text, parts.exponent(), upper);
    return text.toString();
  }

  /** At least two exponent digits, sign always present. */
  private static void appendExponent(StringBuilder text, int exponent, boolean upper) {
    text.append(upper ? 'E' : 'e').append(exponent < 0 ? '-' : '+');
    int magnitude = Math.abs(exponent);
    if (magnitude < 10) {
      text.append('0');
    }
    text.append(magnitude);
  }

  /**
   * `%g` chooses between the two above on the exponent, then drops the padding zeros a pure
   * fixed rendering carries (ISO C 7.21.6.1 #8) — except under the alternate form.
   */
  private static String general(double magnitude, int precision, boolean alternate, boolean upper) {
    // C treats a `%g` precision of 0 as 1.
    int p = precision == -1 ? DEFAULT_PRECISION : precision == 0 ? 1 : precision;
    // The exponent is taken after rounding to p digits, so 9.9999995 at p = 6 uses 1, not 0.
    int exponent = magnitude == 0.0 ? 0 : Scientific.of(magnitude, p - 1).exponent();
    // Fixed style carries p - 1 - X fraction digits: 0.0001234 at p = 6 has X = -4, giving
    // "0.000123400", stripped to "0.0001234".
    if (p > exponent && exponent >= -4) {
      String text = scaled(new BigDecimal(magnitude), p - 1 - exponent);
      if (!alternate) {
        text = stripTrailingZeros(text);
      } else if (p - 1 - exponent == 0) {
        text = text + ".";
      }
      return text;
    }
    Scientific parts = Scientific.of(magnitude, p - 1);
    String mantissa = parts.mantissa();
    if (!alternate) {
      mantissa = stripTrailingZeros(mantissa);
    } else if (p - 1 == 0) {
      mantissa = mantissa + ".";
    }
    StringBuilder builder = new StringBuilder(mantissa);
    appendExponent(builder, parts.exponent(), upper);
    return builder.toString();
  }

  private static String stripTrailingZeros(String text) {
    // Without a point every zero is significant, e.g. "100".
    if (text.indexOf('.') < 0) {
      return text;
    }
    int end = text.length();
    while (end > 0 && text.charAt(end - 1) == '0') {
      end -= 1;
    }
    if (end > 0 && text.charAt(end - 1) == '.') {
      end -= 1;
    }
    return text.substring(0, end);
  }

  /** Mantissa `d.ddd` (rounded to {@code precision} digits) and its decimal exponent. */
  private record Scientific(String mantissa, int exponent) {
    static Scientific of(double magnitude, int precision) {
      if (magnitude == 0.0) {
        return new Scientific(scaled(BigDecimal.ZERO, precision), 0);
      }
      BigDecimal exact = new BigDecimal(magnitude);
      // The decimal exponent of the leading digit: 123.5 has precision 4 and scale 1, so 2.
      int exponent = exact.precision() - exact.scale() - 1;
      BigDecimal shifted = exact.movePointLeft(exponent);
      // The exact value already fits; pad with zeros instead of rounding.
      if (precision >= shifted.scale()) {
        return new Scientific(scaled(shifted, precision), exponent);
      }
      BigDecimal mantissa = shifted.setScale(precision, RoundingMode.HALF_EVEN);
      // For example 9.96 at one digit rounds to 10.0, and renormalises to 1.0 with the exponent
      // raised by one.
      if (mantissa.compareTo(BigDecimal.TEN) >= 0) {
        // Rounding carried past the point; renormalise (d.99…→e+1).
        exponent += 1;
        mantissa = exact.movePointLeft(exponent).setScale(precision, RoundingMode.HALF_EVEN);
      }
      return new Scientific(mantissa.toPlainString(), exponent);
    }
  }

  /** `%a`: the significand as hex digits, rounded to the precision, plus a binary `p` exponent. */
  private static String hexadecimal(double magnitude, int precision, boolean alternate, boolean upper) {
    char[] digits = upper ? UPPER_HEX : LOWER_HEX;
    long bits = Double.doubleToRawLongBits(magnitude);
    // A biased exponent of 0 means zero or subnormal: lead digit 0, exponent -1022, or 0 for zero
    // (0x0p+0).
    int biased = (int) ((bits >>> 52) & 0x7FF);
    long fraction = bits & FRACTION_MASK;
    int leading;
    int exponent;
    if (biased == 0) {
      leading = 0;
      exponent = fraction == 0 ? 0 : -1022;
    } else {
      leading = 1;
      exponent = biased - 1023;
    }
    // The fraction is exact in 13 hex digits; no precision can need more.
    int hexDigits = 13;
    if (precision == -1) {
      // Shortest exact form: trailing zero digits contribute nothing.
      while (hexDigits > 0 && (fraction & 0xF) == 0) {
        fraction >>>= 4;
        hexDigits -= 1;
      }
    } else if (precision < 13) {
      // Each dropped hex digit is 4 bits: precision 12 drops 4 bits.
      int drop = 4 * (13 - precision);
      long kept = fraction >>> drop;
      long remainder = fraction & ((1L << drop) - 1);
      long half = 1L << (drop - 1);
      // Round to nearest, ties to even, carrying into the lead digit on overflow
      // (0x1.fffp0 at one digit is 0x2.0p0).
      long lastKept = precision == 0 ? leading : kept;
      if (remainder > half || (remainder == half && (lastKept & 1) != 0)) {
        kept += 1;
        // A carry out of the kept digits moves into the lead digit, which can become 2, or 1 for a
        // subnormal.
        if (kept >> (4 * precision) != 0) {
          kept = 0;
          leading += 1;
        }
      }
      fraction = kept;
      hexDigits = precision;
    }

    StringBuilder text = new StringBuilder();
    text.append(digits[leading]);
    int written = precision == -1 ? hexDigits : precision;
    if (written > 0 || alternate) {
      text.append('.');
    }
    // Digits requested beyond the 13 the fraction holds are written as zeros.
    char[] fractionDigits = new char[hexDigits];
    for (int index = hexDigits - 1; index >= 0; index--) {
      fractionDigits[index] = digits[(int) (fraction & 0xF)];
      fraction >>>= 4;
    }
    text.append(fractionDigits);
    for (int index = hexDigits; index < written; index++) {
      text.append('0');
    }
    text.append(upper ? 'P' : 'p').append(exponent < 0 ? '-' : '+')
        .append(Math.abs(exponent));
    return text.toString();
  }

  /** The output budget: bytes past {@code max} are counted but never stored. */
  private static final class Output {
    private final int max;
    /**
     * Starts small; ensure grows it.
     */
    private byte[] buffer = new byte[64];
    private long length;

    Output(int max) {
      this.max = max;
    }

    void append(byte value) {
      // Bytes past max are counted but dropped, so the final length reports the full size.
      if (length < max) {
        ensure(1);
        buffer[(int) length] = value;
      }
      length += 1;
    }

    void append(byte[] values) {
      // In long: length can already exceed max, making the room negative.
      long room = max - length;
      if (room > 0) {
        int stored = (int) Math.min(room, values.length);
        ensure(stored);
        System.arraycopy(values, 0, buffer, (int) length, stored);
      }
      length += values.length;
    }

    void repeat(byte value, long count) {
      long room = max - length;
      if (room > 0) {
        int stored = (int) Math.min(room, count);
        ensure(stored);
        Arrays.fill(buffer, (int) length, (int) length + stored, value);
      }
      length += count;
    }

    private void ensure(int extra) {
      // Only called while length < max, so the int cast holds.
      int needed = (int) length + extra;
      if (needed > buffer.length) {
        // Doubles but never beyond max, unless a single store needs more.
        buffer = Arrays.copyOf(buffer, Math.max(needed, Math.min(max, buffer.length * 2)));
      }
    }

    byte[] bytes() {
      // Only the stored prefix; length itself may be larger.
      return Arrays.copyOf(buffer, (int) Math.min(length, max));
    }
  }
}
