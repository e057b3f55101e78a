package telretra.editor.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import telretra.common.terminal.Marker;

/**
 * The diagnostic panel under the code: which marker it shows for the caret line, and that
 * marker's rendered text as panel rows, with the row that links to the codex.
 */
public final class DiagnosticPanel {
  /** Errors before warnings, then left to right. */
  private static final Comparator<Marker> SHOWN_FIRST =
      Comparator.comparing((Marker marker) -> !marker.error()).thenComparingInt(Marker::column);

  private DiagnosticPanel() { }

  /**
   * The marker shown for {@code line}: an error on it before a warning, the leftmost first;
   * empty when the line carries no marker.
   */
  public static Optional<Marker> select(List<Marker> markers, int line) {
    return markers.stream().filter(marker -> marker.line() == line).min(SHOWN_FIRST);
  }

  /**
   * The marker's rendered text, line by line, trailing blanks trimmed; the first line is its
   * headline, and there always is one.
   */
  public static List<String> lines(Marker marker) {
    List<String> lines = marker.message().lines().map(String::stripTrailing).toList();
    return lines.isEmpty() ? List.of("") : lines;
  }

  /**
   * The panel rows: each line wrapped by {@code wrap} to the panel's width, in order; a line that
   * wraps to nothing keeps one empty row.
   */
  public static List<String> rows(List<String> lines, Function<String, List<String>> wrap) {
    List<String> rows = new ArrayList<>();
    for (String line : lines) {
      List<String> wrapped = wrap.apply(line);
      if (wrapped.isEmpty()) {
        rows.add("");
      } else {
        rows.addAll(wrapped);
      }
    }
    return List.copyOf(rows);
  }

  /**
   * The index of the row that starts the codex line - the one led by {@code label} - or -1 when
   * the rows carry none.
   */
  public static int codexLine(List<String> rows, String label) {
    for (int row = 0; row < rows.size(); row++) {
      if (!label.isEmpty() && rows.get(row).startsWith(label)) {
        return row;
      }
    }
    return -1;
  }
}
