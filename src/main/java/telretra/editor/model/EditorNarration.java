package telretra.editor.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.stream.IntStream;

import telretra.common.automaton.VisualState;
import telretra.common.terminal.Marker;

/**
 * The editor's spoken strings and the narration rules that queue them;
 * {@link #keys()} lists every translation key used here.
 *
 * <p>The rules are pure: each takes the caller's context and speaks through
 * an announcer and a translation.
 */
public final class EditorNarration {
  /** Focus regions in spoken vocabulary. */
  public static final String FOCUS_KEY_PREFIX = "ui.telretra.editor.focus.";
  /** Visual states in spoken vocabulary. */
  public static final String STATE_KEY_PREFIX = "ui.telretra.editor.state.";
  /** Announces a single stderr line. */
  public static final String CONSOLE_STDERR_KEY = "ui.telretra.console.stderr";
  /** The console input prompt. */
  public static final String CONSOLE_PROMPT_KEY = "ui.telretra.console.prompt";
  /** Announces how many stderr lines arrived together. */
  public static final String STDERR_LINES_KEY =
      "ui.telretra.editor.console.stderr_lines";
  /** A diagnostic panel line read aloud. */
  public static final String PANEL_LINE_KEY = "ui.telretra.editor.panel.line";
  /** A console line read aloud. */
  public static final String CONSOLE_LINE_KEY =
      "ui.telretra.editor.console.line";
  /** Announces the caret's new position. */
  public static final String CARETS_KEY = "ui.telretra.editor.carets";
  /** One status row, spoken on demand. */
  public static final String STATUS_LINE_KEY =
      "ui.telretra.editor.status.line";

  /** The editor's focus regions, ordered for the region-cycling enumeration. */
  public static final List<String> REGIONS = List.of(
      "code", "blocks", "palette", "box", "variables",
      "panel", "console", "input", "toolbar");

  private EditorNarration() { }

  /** The exhaustive spoken-string catalogue — enum entries included. */
  public static List<String> keys() {
    List<String> keys = new ArrayList<>();
    REGIONS.forEach(region -> keys.add(FOCUS_KEY_PREFIX + region));
    for (VisualState state : VisualState.values()) {
      // Locale.ROOT keeps the lower-casing the same in every default locale, for example a Turkish
      // one.
      keys.add(STATE_KEY_PREFIX + state.name().toLowerCase(Locale.ROOT));
    }
    keys.addAll(List.of(
        CONSOLE_STDERR_KEY, CONSOLE_PROMPT_KEY, STDERR_LINES_KEY,
        PANEL_LINE_KEY, CONSOLE_LINE_KEY, CARETS_KEY,
        STATUS_LINE_KEY));
    return List.copyOf(keys);
  }

  /**
   * Stderr lines are announced at low priority: a single line speaks itself,
   * a longer burst speaks its count.
   */
  public static <T> void stderr(Announcer<T> announcer, Text<T> text,
      List<String> lines) {
    // An empty list says nothing; a single line is read in full, and two or more lines announce
    // only their count.
    if (lines.size() == 1) {
      announcer.say(Announcer.Priority.INFO, text.of(CONSOLE_STDERR_KEY, lines.get(0)));
    } else if (lines.size() > 1) {
      announcer.say(Announcer.Priority.INFO, text.of(
          STDERR_LINES_KEY, Integer.toString(lines.size())));
    }
  }

  /** A console line read at the caret is wanted verbatim: priority FOCUS. */
  public static <T> void consoleLine(Announcer<T> announcer,
      Text<T> text, String line) {
    announcer.say(Announcer.Priority.FOCUS, text.of(CONSOLE_LINE_KEY, line));
  }

  /** A panel line read on demand is wanted verbatim: priority FOCUS. */
  public static <T> void panelLine(Announcer<T> announcer,
      Text<T> text, Marker marker) {
    announcer.say(Announcer.Priority.FOCUS, text.of(PANEL_LINE_KEY,
        DiagnosticPanel.lines(marker).get(0)));
  }

  /** Speaks the new caret position, and only when it changed. */
  public static <T> void carets(Announcer<T> announcer,
      Text<T> text, int before, int after) {
    if (before != after) {
      announcer.say(Announcer.Priority.INFO, text.of(CARETS_KEY,
          Integer.toString(after + 1)));
    }
  }

  /**
   * Where Up/Down leads: the marker on the next marked line in that
   * direction, or empty when there is none — there is no wrap.
   */
  public static Optional<Marker> neighbour(
      List<Marker> markers, int caretLine, boolean up) {
    // Measure from the marker shown for the caret line, or from the caret
    // line itself when none is shown.
    int shown = DiagnosticPanel.select(markers, caretLine)
        .map(Marker::line).orElse(caretLine);
    // An IntStream can be consumed only once, and exactly one of the two branches uses it.
    IntStream lines =
        markers.stream().mapToInt(Marker::line);
    OptionalInt line = up
        ? lines.filter(candidate -> candidate < shown).max()
        : lines.filter(candidate -> candidate > shown).min();
    return line.isPresent()
        ? DiagnosticPanel.select(markers, line.getAsInt()) : Optional.empty();
  }

  /** Resolves a translation key with its arguments. */
  @FunctionalInterface
  public interface Text<T> {
    T of(String key, Object... arguments);
  }
}
