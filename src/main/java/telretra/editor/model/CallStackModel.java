package telretra.editor.model;

import java.util.ArrayList;
import java.util.List;

import telretra.common.Numbers;
import telretra.common.debug.BlackBoxData;

/**
 * The retained Automaton frames as the Black Box inspector's frame selector.
 *
 * <p>Frames are listed in reverse of their recorded order. The source
 * loader's synthetic entry stubs are omitted so every row is program code.
 * Globals form a separate scope and never become a selector row.
 */
public record CallStackModel(
    List<BlackBoxData.Frame> frames, List<String> sources,
    List<BlackBoxData.Variable> globals, int selected
) {

  /** The inspector's frame selector heading. */
  public static final String TITLE_KEY = "ui.telretra.debug.stack.title";
  /** One selector row: function, source file, and line. */
  public static final String FRAME_KEY =
      "ui.telretra.debug.stack.frame";
  /**
   * Any function whose name starts with this prefix is left out, both here and in CountersModel.
   */
  static final String ENTRY_STUB = "__telretra_";

  /** One selector row. */
  public record Row(String function, String file, int line, boolean selected) { }

  public CallStackModel {
    frames = List.copyOf(frames);
    sources = List.copyOf(sources);
    globals = List.copyOf(globals);
    // The selection is clamped, so select(99) on three frames picks frame 2; with no frames it
    // stays at 0.
    selected = frames.isEmpty() ? 0 : Numbers.clamp(selected, 0, frames.size() - 1);
  }

  public static CallStackModel of(BlackBoxData box) {
    List<BlackBoxData.Frame> ordered = new ArrayList<>();
    // Iterating backwards puts the last recorded frame first, so a default selection of 0 picks
    // it.
    for (int index = box.frames().size() - 1; index >= 0; index--) {
      BlackBoxData.Frame frame = box.frames().get(index);
      if (!frame.function().startsWith(ENTRY_STUB)) {
        ordered.add(frame);
      }
    }
    return new CallStackModel(ordered, box.sources(), box.globals(), 0);
  }

  public List<Row> rows() {
    List<Row> rows = new ArrayList<>(frames.size());
    for (int index = 0; index < frames.size(); index++) {
      BlackBoxData.Frame frame = frames.get(index);
      // A source id outside the list shows an empty file name.
      String file = frame.sourceId() >= 0 && frame.sourceId() < sources.size()
          ? sources.get(frame.sourceId()) : "";
      rows.add(new Row(frame.function(), file, frame.line(), index == selected));
    }
    return rows;
  }

  public CallStackModel select(int index) {
    return new CallStackModel(frames, sources, globals, index);
  }

  public VariablesModel variables() {
    if (frames.isEmpty()) {
      // With no program frames, a placeholder empty frame still lets the globals be listed.
      return VariablesModel.of(
          new BlackBoxData.Frame("", 0, 0, List.of()), globals);
    }
    return VariablesModel.of(frames.get(selected), globals);
  }

  public int line() {
    return frames.isEmpty() ? 0 : frames.get(selected).line();
  }

  /** The selected frame's interned file index, or -1 when no program frame remains. */
  public int sourceId() {
    return frames.isEmpty() ? -1 : frames.get(selected).sourceId();
  }
}
