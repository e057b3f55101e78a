package telretra.lang.edit;

import java.util.Arrays;

/**
 * Comment spans found by scanning raw C text, skipping string and character
 * literals and numbers so that comment markers inside them are ignored.
 */
public final class Comments {

  /** Even indices start a comment, odd indices end it (exclusive). */
  private final int[] ranges;

  /**
   * Which comments also cover their end offset: line comments and block
   * comments left unterminated at the end of the text.
   */
  private final boolean[] openAtEnd;

  private Comments(int[] ranges, boolean[] openAtEnd) {
    this.ranges = ranges;
    this.openAtEnd = openAtEnd;
  }

  /** Scans {@code text} linearly, tracking literals line-wise. */
  public static Comments scan(String text) {
    // Starts with room for four ranges; the open flags are sized to match and grow with them.
    int[] ranges = new int[8];
    var open = new boolean[4];
    int count = 0, i = 0, length = text.length();
    while (i < length) {
      char c = text.charAt(i);
      if (c == '"' || c == '\'') {
        i = skipLiteral(text, i, c);
      } else if (isDigit(c) || (c == '.' && i + 1 < length && isDigit(text.charAt(i + 1)))) {
        // The first character is already known to be a digit or '.'. Skipping the whole pp-number
        // keeps a digit separator such as 1'000 from opening a character literal.
        i = skipNumber(text, i + 1);
      } else if (isIdentifierPart(c)) {
        while (i < length && isIdentifierPart(text.charAt(i))) i++;
      } else if (c == '/' && i + 1 < length && text.charAt(i + 1) == '/') {
        int start = i;
        i += 2;
        while (i < length) {
          char d = text.charAt(i);
          if (d == '\\' && i + 1 < length && isNewline(text.charAt(i + 1))) {
            i += text.startsWith("\r\n", i + 1) ? 3 : 2; // line splice continues the comment
          } else if (isNewline(d)) break;
          else i++;
        }
        ranges = add(ranges, count, start, i);
        open = mark(open, count / 2, true);
        count += 2;
      } else if (c == '/' && i + 1 < length && text.charAt(i + 1) == '*') {
        int start = i, close = text.indexOf("*/", i + 2);
        // An unterminated block comment runs to the end of the text and is flagged as covering its
        // end.
        i = close < 0 ? length : close + 2;
        ranges = add(ranges, count, start, i);
        open = mark(open, count / 2, close < 0);
        count += 2;
      } else i++;
    }
    // Trims both arrays, so ranges.length is always exactly twice size().
    return new Comments(Arrays.copyOf(ranges, count), Arrays.copyOf(open, count / 2));
  }

  /**
   * True when {@code offset} lies after a comment's start and before its end,
   * or at the end of a comment that covers its end offset.
   */
  boolean contains(int offset) {
    for (int i = 0; i < ranges.length; i += 2) {
      // The start offset itself is never inside. For "// x" spanning 0 to 4, offset 4 counts,
      // because a line comment covers its end.
      if (ranges[i] < offset && (offset < ranges[i + 1] || offset == ranges[i + 1] && openAtEnd[i / 2]))
        return true;
      // Ranges come out of a left-to-right scan, so they are ordered by start and the search can
      // stop early.
      if (ranges[i] >= offset) return false;
    }
    return false;
  }

  public int size() {
    return ranges.length / 2;
  }

  public int start(int index) {
    return ranges[2 * index];
  }

  public int end(int index) {
    return ranges[2 * index + 1];
  }

  /** Skips a literal with a simplified grammar; an unclosed literal ends at the newline. */
  private static int skipLiteral(String text, int start, char quote) {
    int i = start + 1;
    while (i < text.length()) {
      char c = text.charAt(i);
      // An escape skips two characters, so an escaped quote or a backslash-newline does not end
      // the literal.
      if (c == '\\' && i + 1 < text.length()) i += 2;
      else if (c == quote || isNewline(c)) return i + 1;
      else i++;
    }
    return i;
  }

  /** Skips a pp-number: alphanumerics, quotes, dots and signed exponents. */
  private static int skipNumber(String text, int start) {
    int i = start;
    while (i < text.length()) {
      char c = text.charAt(i);
      char next = i + 1 < text.length() ? text.charAt(i + 1) : '\0';
      // A sign after an exponent letter stays in the number, so "1e+5" is one token.
      if ((c == 'e' || c == 'E' || c == 'p' || c == 'P') && (next == '+' || next == '-')) i += 2;
      else if (c == '\'' && isIdentifierPart(next)) i += 2; // digit separator
      else if (c == '.' || isIdentifierPart(c)) i++;
      else return i;
    }
    return i;
  }

  private static boolean isDigit(char c) {
    return c >= '0' && c <= '9';
  }

  private static boolean isIdentifierPart(char c) {
    // Every character at or above 0x80 counts as an identifier part.
    return c == '_' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || isDigit(c) || c >= 0x80;
  }

  private static boolean isNewline(char c) {
    return c == '\n' || c == '\r';
  }

  private static boolean[] mark(boolean[] open, int index, boolean value) {
    if (index >= open.length) open = Arrays.copyOf(open, open.length * 2);
    open[index] = value;
    return open;
  }

  private static int[] add(int[] ranges, int count, int start, int end) {
    if (count + 2 > ranges.length) ranges = Arrays.copyOf(ranges, ranges.length * 2);
    ranges[count] = start;
    ranges[count + 1] = end;
    return ranges;
  }
}
