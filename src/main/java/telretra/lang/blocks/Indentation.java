package telretra.lang.blocks;

import org.jspecify.annotations.Nullable;

/** Reading and rewriting the indentation of source text. */
final class Indentation {

  /** The unit a template's indentation is written in. */
  static final String TEMPLATE_UNIT = "    ";

  private Indentation() {
  }

  /**
   * The unit of {@code source}'s own indentation: a tab where a line starts with one, else the
   * leading spaces of the shallowest indented line, else four spaces.
   */
  static String unit(String source) {
    int smallest = Integer.MAX_VALUE;
    // The -1 limit keeps trailing empty strings, so no line is dropped.
    for (String line : source.split("\n", -1)) {
      // A single tab-led line anywhere settles the unit as a tab, however many space-led lines
      // there are.
      if (line.startsWith("\t")) {
        return "\t";
      }
      int leading = line.length() - line.stripLeading().length();
      // Continuation lines of a block comment do not count.
      if (leading > 0 && !line.isBlank() && line.charAt(leading) != '*') {
        smallest = Math.min(smallest, leading);
      }
    }
    // If no line is indented, four spaces are used.
    return smallest == Integer.MAX_VALUE ? TEMPLATE_UNIT : " ".repeat(smallest);
  }

  /** The spaces and tabs at the start of the line holding {@code offset}. */
  static String of(String text, int offset) {
    int line = lineStart(text, offset);
    int end = line;
    while (end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\t')) {
      end++;
    }
    return text.substring(line, end);
  }

  /** Whether everything from the previous line break to {@code offset} is blank. */
  static boolean startsLine(String text, int offset) {
    // At offset 0 the substring is empty, which counts as blank.
    return text.substring(lineStart(text, offset), offset).isBlank();
  }

  /** The offset just after the line break closest before {@code offset}, or {@code 0}. */
  static int lineStart(String text, int offset) {
    // Searching from offset - 1 means a break at offset itself is not counted. With no earlier
    // break, lastIndexOf gives -1, so the result is 0.
    return text.lastIndexOf('\n', offset - 1) + 1;
  }

  /**
   * {@code source} with every non-blank line after the first re-indented: up to {@code
   * baseline}'s length of leading whitespace comes off and {@code target} goes in its place. With a
   * {@code unit} other than four spaces, each four leading spaces left become one {@code unit}.
   * Lines continued by a trailing backslash and blank lines are kept as they are.
   */
  static String reindent(String source, String baseline, String target, @Nullable String unit) {
    String[] lines = source.split("\n", -1);
    StringBuilder result = new StringBuilder(lines[0]);
    for (int i = 1; i < lines.length; i++) {
      String line = lines[i];
      result.append('\n');
      if (spliced(lines, i)) {
        result.append(line); // its start continues the previous line, not indentation
      } else if (!line.isBlank()) {
        int existing = 0;
        // Only the baseline's length is counted, not its characters. A line indented less than the
        // baseline loses only the whitespace it has.
        while (existing < baseline.length()
            && existing < line.length()
            && (line.charAt(existing) == ' ' || line.charAt(existing) == '\t')) {
          existing++;
        }
        line = line.substring(existing);
        // Convert the remaining leading spaces from the template unit to the given one.
        if (unit != null && !unit.equals(TEMPLATE_UNIT)) {
          // With a tab unit, 10 leftover spaces become two tabs followed by two spaces.
          int columns = line.length() - line.replaceFirst("^ +", "").length();
          line = unit.repeat(columns / TEMPLATE_UNIT.length())
              + " ".repeat(columns % TEMPLATE_UNIT.length())
              + line.substring(columns);
        }
        result.append(target).append(line);
      }
    }
    return result.toString();
  }

  /**
   * The shallowest indentation among the non-blank lines after the first that do not continue a
   * previous line; empty if there are none.
   */
  static String baseline(String source) {
    @Nullable
    String smallest = null;
    String[] lines = source.split("\n", -1);
    for (int i = 1; i < lines.length; i++) {
      // A spliced line's leading whitespace belongs to the previous line's content, so it is not
      // indentation.
      if (!lines[i].isBlank() && !spliced(lines, i)) {
        String indent = of(lines[i], 0);
        if (smallest == null || indent.length() < smallest.length()) {
          smallest = indent;
        }
      }
    }
    return smallest == null ? "" : smallest;
  }

  /** Whether line {@code i} continues the previous one through a trailing backslash. */
  private static boolean spliced(String[] lines, int i) {
    // The backslash must be the line's very last character. A backslash followed by trailing
    // spaces, or by a '\r', does not count.
    return lines[i - 1].endsWith("\\");
  }
}
