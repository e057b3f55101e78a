package telretra.lang.libc;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A parsed {@code scanf}/{@code sscanf} conversion specification (C17 7.21.6.2). Every directive is
 * recognised structurally, supported or not, so scanning never desynchronises. A directive is
 * {@link #supported() supported} when its conversion and length combination is one Telretra can scan;
 * anything else (the scanset, assignment suppression, size modifiers other than {@code l}, more
 * than two modifiers, a modifier on {@code %c}/{@code %s}) is marked unsupported.
 *
 * @param kind the conversion character, or {@code 0} when the directive was cut off by the end of
 *     the format string
 * @param width the maximum field width in bytes (default 1 for {@code %c}, unlimited otherwise)
 * @param longs the number of size modifiers
 * @param supported whether Telretra can scan this directive
 * @param start the offset of the {@code %} within the format string
 * @param end the offset one past the conversion letter (or the cut-off end)
 */
public record ScanSpec(char kind, int width, int longs, boolean supported, int start, int end) {

  /**
   * Parses every conversion specification in {@code format} and returns them in order.
   *
   * @param format the format bytes
   * @return the parsed directives with their byte spans, in order
   */
  public static List<ScanSpec> parseAll(byte[] format) {
    List<ScanSpec> specs = new ArrayList<>();
    int i = 0;
    while (i < format.length) {
      if (format[i] != '%') {
        i++;
        continue;
      }
      int start = i++;
      // "%%" matches a literal percent sign and yields no directive.
      if (i < format.length && format[i] == '%') {
        i++;
        continue;
      }
      long width = 0;
      while (i < format.length && Ctype.isDigit(format[i] & 0xFF)) {
        // The width is clamped at Integer.MAX_VALUE. Because the clamped value is at most that,
        // width * 10 cannot overflow the long.
        width = Math.min(Integer.MAX_VALUE, width * 10 + (format[i] - '0'));
        i++;
      }
      int longs = 0;
      boolean sizeOk = true;
      // '*' is scanned as a modifier, so assignment suppression makes sizeOk false. A scanset '['
      // becomes the conversion letter and is rejected by isSupported.
      while (i < format.length && "hljztL*".indexOf(format[i]) >= 0) {
        sizeOk &= format[i] == 'l';
        longs++;
        i++;
      }
      // A directive cut off at the end of the format gets letter 0, and i is left at
      // format.length.
      char letter = i < format.length ? (char) (format[i] & 0xFF) : 0;
      if (i < format.length) {
        i++;
      }
      // Examples: "%lld" and "%lf" are supported; "%llf", "%hd" and "%ls" are not.
      boolean supported = sizeOk && longs <= 2 && isSupported(letter, longs);
      // A width of 0 is treated as no width: 1 for %c, otherwise unlimited.
      int effectiveWidth = width == 0 ? letter == 'c' ? 1 : Integer.MAX_VALUE : (int) width;
      specs.add(new ScanSpec(letter, effectiveWidth, longs, supported, start, i));
    }
    return List.copyOf(specs);
  }

  /** Whether {@code conversion} with {@code longs} size modifiers is scannable by Telretra. */
  private static boolean isSupported(char conversion, int longs) {
    return switch (conversion) {
      case 'd', 'i', 'u', 'o', 'x', 'X' -> true;
      case 'f' -> longs <= 1;
      case 'c', 's' -> longs == 0;
      default -> false;
    };
  }

  /**
   * The directive's spelling for a capability diagnostic.
   *
   * @param format the format bytes this spec was parsed from
   * @return the directive text
   */
  public String spelling(byte[] format) {
    return new String(format, start, end - start, StandardCharsets.ISO_8859_1);
  }
}
