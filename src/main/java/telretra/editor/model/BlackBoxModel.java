package telretra.editor.model;

import java.util.ArrayList;
import java.util.List;

import telretra.common.debug.BlackBoxData;

/**
 * Rebuilds a frozen Automaton state as rows for the Black Box inspector.
 *
 * <p>The layout is, in order: title, controls, held report, the opening
 * announcement, engine detail, the stack selector, the selected frame's
 * variables, the counters, and a trace window sized by the remaining
 * capacity.
 */
public record BlackBoxModel(
    BlackBoxData box, CallStackModel stack
) {

  /** The panel's title row. */
  public static final String TITLE_KEY = "ui.telretra.blackbox.title";
  /** The frozen view's controls. */
  public static final String CONTROLS_KEY =
      "ui.telretra.blackbox.controls";
  /** The session report held over from a faulted run, needing acknowledgement. */
  public static final String REPORT_KEY = "ui.telretra.blackbox.report";
  /** The section holding the bounded execution trace. */
  public static final String TRACE_KEY = "ui.telretra.blackbox.trace";
  /** One cause line; a suffix naming the cause is appended. */
  public static final String OPENED_PREFIX = "ui.telretra.blackbox.opened.";
  /** Announces a stepped view. */
  public static final String VIEW_KEY = "ui.telretra.blackbox.narration.view";
  /** Rewind or forward ran at the end of the restorable history. */
  public static final String EDGE_KEY = "ui.telretra.blackbox.narration.edge";
  /** Closing neither moved the view nor unpaused the program. */
  public static final String HIDDEN_KEY = "ui.telretra.blackbox.narration.hidden";

  /** The most engine detail lines the view keeps. */
  static final int DETAIL_ROWS = 12;
  /** The rows the trace section keeps even when the screen gives it little. */
  static final int TRACE_ROWS = 3;

  public enum Style {
    TITLE, HEADING, FAULT, WARNING, TEXT, SELECTED, GREYED, VIEWED, FOCUSED
  }

  public record Row(Style style, String prefix, String key, List<String> arguments) {
    public Row {
      // List.copyOf makes the row immutable and rejects null arguments.
      arguments = List.copyOf(arguments);
    }

    /**
     * Plain text goes in prefix with an empty key, so the row needs no translation.
     */
    static Row text(Style style, String text) {
      return new Row(style, text, "", List.of());
    }

    static Row key(Style style, String key, String... arguments) {
      return new Row(style, "", key, List.of(arguments));
    }
  }

  public static BlackBoxModel of(BlackBoxData box) {
    return new BlackBoxModel(box, CallStackModel.of(box));
  }

  /** Selects another stack frame. */
  public BlackBoxModel select(int index) {
    return new BlackBoxModel(box, stack.select(index));
  }

  public int line() {
    // A source id of -1 means no program frame remains, so the frozen stop's own position is used
    // instead.
    return stack.sourceId() >= 0 ? stack.line() : box.line();
  }

  public String file() {
    return path(stack.sourceId() >= 0 ? stack.sourceId() : box.sourceId());
  }

  public String loopFile() {
    // An empty path means no loop span was recorded, because ticks is zero.
    return box.loop().ticks() == 0 ? "" : path(box.loop().sourceId());
  }

  private String path(int sourceId) {
    // An id out of range gives an empty path, not an exception.
    return sourceId >= 0 && sourceId < box.sources().size()
        ? box.sources().get(sourceId) : "";
  }

  /** True when the trace line before the current view position is restorable. */
  public boolean canRewind() {
    // A viewIndex below zero is the live stop at the end of the trace. With five trace lines, -1
    // checks entry 4, and view index 2 checks entry 1.
    int position = box.viewIndex() < 0 ? box.trace().size() : box.viewIndex();
    return position > 0 && box.trace().get(position - 1).restorable();
  }

  /** True while a stepped view stands off the live stop. */
  public boolean canForward() {
    return box.viewIndex() >= 0;
  }

  /** Whether two reconstructions name the same view, for the motion decision. */
  public boolean samePlace(BlackBoxModel next) {
    BlackBoxData other = next.box();
    // The selected frame is not compared, so changing only the frame selection counts as the same
    // place.
    return box.cause() == other.cause()
        && box.viewIndex() == other.viewIndex()
        && box.sourceId() == other.sourceId()
        && box.line() == other.line();
  }

  /** The row announcing the opening, or the current view step. */
  public Row announcement() {
    String line = Integer.toString(box.line());
    // A stepped view takes precedence over the opening cause, both here and in priority().
    if (box.viewIndex() >= 0) {
      return Row.key(Style.HEADING, VIEW_KEY, line);
    }
    BlackBoxData.LoopSpan loop = box.loop();
    return switch (box.cause()) {
      case FAULTED -> Row.key(Style.FAULT, OPENED_PREFIX + "fault",
          box.code(), line);
      case OVERHEATED -> Row.key(Style.WARNING,
          OPENED_PREFIX + "overheated", Integer.toString(loop.from()),
          Integer.toString(loop.to()), Integer.toString(loop.ticks()));
      case BREAKPOINT -> Row.key(Style.HEADING,
          OPENED_PREFIX + "breakpoint", line);
      case PAUSED, STEP, SNAPSHOT -> Row.key(Style.HEADING,
          OPENED_PREFIX + "step", line);
    };
  }

  public Announcer.Priority priority() {
    if (box.viewIndex() >= 0) {
      return Announcer.Priority.STEP;
    }
    return switch (box.cause()) {
      case FAULTED, OVERHEATED -> Announcer.Priority.FAULT;
      case BREAKPOINT, PAUSED -> Announcer.Priority.PAUSE;
      case STEP, SNAPSHOT -> Announcer.Priority.STEP;
    };
  }

  /**
   * Returns the body's rows with no focused variable.
   *
   * @param reportHeld whether the session report still needs acknowledgement
   * @param capacity the number of rows the screen can show
   * @return declarative rows in inspector order
   */
  public List<Row> rows(boolean reportHeld, int capacity) {
    // A focus of -1 also leaves unfocused variable rows without their two-space indent.
    return rows(reportHeld, capacity, -1);
  }

  /**
   * Returns the body's rows.
   *
   * @param reportHeld whether the session report still needs acknowledgement
   * @param capacity the number of rows the screen can show
   * @param variable the one keyboard-focused variable row, or -1 for no focus
   * @return declarative rows in inspector order
   */
  public List<Row> rows(boolean reportHeld, int capacity, int variable) {
    List<Row> rows = new ArrayList<>();
    rows.add(Row.key(Style.TITLE, TITLE_KEY));
    rows.add(Row.key(Style.HEADING, CONTROLS_KEY));
    if (reportHeld) {
      rows.add(Row.key(Style.HEADING, REPORT_KEY));
    }
    rows.add(announcement());
    // Blank detail lines are dropped before the cap, so up to DETAIL_ROWS non-blank lines are
    // shown.
    box.detail().lines()
        .filter(line -> !line.isBlank())
        .limit(DETAIL_ROWS)
        .forEach(line -> rows.add(Row.text(Style.TEXT, line)));
    rows.add(Row.key(Style.HEADING, CallStackModel.TITLE_KEY));
    for (CallStackModel.Row frame : stack.rows()) {
      rows.add(Row.key(
          frame.selected() ? Style.SELECTED : Style.TEXT,
          CallStackModel.FRAME_KEY, frame.function(), frame.file(),
          Integer.toString(frame.line())));
    }
    rows.add(Row.key(Style.HEADING, "ui.telretra.debug.variables.title"));
    boolean globals = false;
    List<VariablesModel.Row> variables = stack.variables().rows();
    for (int index = 0; index < variables.size(); index++) {
      VariablesModel.Row row = variables.get(index);
      // The globals heading appears once, just before the first global row, wherever that row
      // falls.
      if (row.global() && !globals) {
        globals = true;
        rows.add(Row.key(Style.HEADING, "ui.telretra.debug.variables.globals"));
      }
      boolean focused = index == variable;
      // Once any row has focus, the other rows get two spaces so that their names line up with the
      // marked row.
      String mark = variable < 0 ? "" : focused ? "\u25b6 " : "  ";
      Style style = focused ? Style.FOCUSED : Style.TEXT;
      String name = mark + row.typeSpelling() + " " + row.name() + " = ";
      if (row.uninitialised()) {
        rows.add(new Row(style, name,
            "ui.telretra.debug.variables.uninitialised", List.of()));
      } else if (row.targetKey().isEmpty()) {
        rows.add(Row.text(style, name + row.value()));
      } else {
        rows.add(new Row(style, name + row.value() + " ",
            row.targetKey(), row.targetArguments()));
      }
    }
    rows.add(Row.key(Style.HEADING, CountersModel.TITLE_KEY));
    for (CountersModel.Row counter : CountersModel.of(box).rows()) {
      rows.add(new Row(Style.TEXT, "", counter.key(), counter.arguments()));
    }
    rows.add(Row.key(Style.HEADING, TRACE_KEY));
    for (TraceModel.Row line : TraceModel.of(box)
        .window(Math.max(TRACE_ROWS, capacity - rows.size()))) {
      Style style = line.viewed() ? Style.VIEWED
          : line.restorable() ? Style.TEXT : Style.GREYED;
      String mark = line.viewed() ? "\u25b6 "
          : line.restorable() ? "  " : "\u00b7 ";
      rows.add(Row.text(style, mark + line.text()));
    }
    return rows;
  }
}
