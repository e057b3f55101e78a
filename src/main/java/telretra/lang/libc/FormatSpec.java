package telretra.lang.libc;

import java.nio.charset.StandardCharsets;

/**
 * A parsed {@code printf} conversion specification (C17 7.21.6.1), the counterpart of {@link
 * ScanSpec}: {@code %} flags, width, precision, length modifier and conversion letter. It is read
 * by {@link CFormatter} at run time and by the compiler's format checks.
 *
 * @param start the offset of the {@code %} within the format string
 * @param end the offset one past the conversion letter (or the end of the format when cut off)
 * @param leftAdjust the {@code -} flag
 * @param plus the {@code +} flag
 * @param space the space flag
 * @param alternate the {@code #} flag
 * @param zeroPad the {@code 0} flag
 * @param width the field width; {@code -1} when absent, {@code -2} when given by {@code *}
 * @param precision the precision; {@code -1} when absent, {@code -2} when given by {@code *}
 * @param length the length modifier
 * @param conversion the conversion letter, or {@code 0} when the format ends before it
 * @param valid whether the letter is a conversion and the length modifier applies to it
 */
public record FormatSpec(
    int start,
    int end,
    boolean leftAdjust,
    boolean plus,
    boolean space,
    boolean alternate,
    boolean zeroPad,
    int width,
    int precision,
    LengthModifier length,
    char conversion,
    boolean valid) {

  /** The length modifiers C defines, by their spelling. */
  public enum LengthModifier {
    NONE(""),
    HH("hh"),
    H("h"),
    /** {@code l}: {@code long}, or the wide forms of {@code %c} and {@code %s}. */
    L("l"),
    LL("ll"),
    J("j"),
    Z("z"),
    T("t"),
    /** {@code L}: {@code long double}. */
    LONG_DOUBLE("L");

    private final String spelling;

    LengthModifier(String spelling) {
      this.spelling = spelling;
    }

    public String spelling() {
      return spelling;
    }
  }

  /**
   * Parses the specification whose {@code %} is at {@code index}.
   *
   * @param format the format bytes
   * @param index the offset of the {@code %}
   * @return the specification, invalid when its letter is unknown or missing
   */
  public static FormatSpec parse(byte[] format, int index) {
    int i = index + 1;
    boolean leftAdjust = false;
    boolean plus = false;
    boolean space = false;
    boolean alternate = false;
    boolean zeroPad = false;
    flags:
    while (i < format.length) {
      switch (format[i]) {
        case '-' -> leftAdjust = true;
        case '+' -> plus = true;
        case ' ' -> space = true;
        case '#' -> alternate = true;
        case '0' -> zeroPad = true;
        default -> {
          break flags;
        }
      }
      i++;
    }
    int width = -1;
    if (i < format.length && format[i] == '*') {
      width = -2;
      i++;
    } else {
      while (i < format.length && Ctype.isDigit(format[i] & 0xFF)) {
        width = (int) Math.min(Integer.MAX_VALUE, Math.max(width, 0) * 10L + (format[i] - '0'));
        i++;
      }
    }
    int precision = -1;
    if (i < format.length && format[i] == '.') {
      i++;
      if (i < format.length && format[i] == '*') {
        precision = -2;
        i++;
      } else {
        precision = 0;
        while (i < format.length && Ctype.isDigit(format[i] & 0xFF)) {
          precision = (int) Math.min(Integer.MAX_VALUE, precision * 10L + (format[i] - '0'));
          i++;
        }
      }
    }
    LengthModifier length = LengthModifier.NONE;
    if (i < format.length) {
      byte first = format[i];
      boolean doubled = i + 1 < format.length && format[i + 1] == first;
      switch (first) {
        case 'h' -> length = doubled ? LengthModifier.HH : LengthModifier.H;
        case 'l' -> length = doubled ? LengthModifier.LL : LengthModifier.L;
        case 'j' -> length = LengthModifier.J;
        case 'z' -> length = LengthModifier.Z;
        case 't' -> length = LengthModifier.T;
        case 'L' -> length = LengthModifier.LONG_DOUBLE;
        default -> { }
      }
      i += length == LengthModifier.HH || length == LengthModifier.LL ? 2 : length.spelling().length();
    }
    char conversion = 0;
    if (i < format.length) {
      conversion = (char) (format[i] & 0xFF);
      i++;
    }
    boolean valid = switch (conversion) {
      case 'd', 'i', 'o', 'u', 'x', 'X', 'n' -> length != LengthModifier.LONG_DOUBLE;
      case 'c', 's' -> length == LengthModifier.NONE || length == LengthModifier.L;
      case 'p' -> length == LengthModifier.NONE;
      case 'f', 'F', 'e', 'E', 'g', 'G', 'a', 'A' -> length == LengthModifier.NONE
          || length == LengthModifier.L || length == LengthModifier.LONG_DOUBLE;
      // `%%` takes nothing between the two signs.
      case '%' -> i - index == 2;
      default -> false;
    };
    return new FormatSpec(index, i, leftAdjust, plus, space, alternate, zeroPad, width, precision,
        length, conversion, valid);
  }

  /** Whether the letter and the length modifier form a conversion C defines. */
  public boolean isValid() {
    return valid;
  }

  /** Whether the conversion prints in upper case ({@code X E F G A}). */
  public boolean isUpperCase() {
    return conversion >= 'A' && conversion <= 'Z';
  }

  /**
   * The specification's spelling, for diagnostics.
   *
   * @param format the format bytes this spec was parsed from
   * @return the specification text
   */
  public String spelling(byte[] format) {
    return new String(format, start, end - start, StandardCharsets.ISO_8859_1);
  }
}
