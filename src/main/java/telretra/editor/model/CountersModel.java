package telretra.editor.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import telretra.common.debug.BlackBoxData;

/**
 * Resource counters for the Black Box inspector's counter section.
 *
 * <p>Call counts rank highest to lowest with function-name order breaking ties;
 * synthetic entry-stub frames stay out of the player-facing ranking.
 */
public record CountersModel(long cycles, long memoryPeakBytes, List<BlackBoxData.Call> calls) {

  /** The inspector's counter section. */
  public static final String TITLE_KEY =
      "ui.telretra.debug.counters.title";
  /** The cycle count. */
  public static final String CYCLES_KEY =
      "ui.telretra.debug.counters.cycles";
  /** The peak memory figure in bytes. */
  public static final String MEMORY_KEY =
      "ui.telretra.debug.counters.memory_peak";
  /** The call ranking's heading. */
  public static final String CALLS_KEY =
      "ui.telretra.debug.counters.calls";
  /** One ranked call row. */
  public static final String CALL_KEY =
      "ui.telretra.debug.counters.call";
  /** The cue shown when no call was counted. */
  public static final String CALLS_NONE_KEY =
      "ui.telretra.debug.counters.calls_none";

  /** One counter row: a translation key and its arguments. */
  public record Row(String key, List<String> arguments) {
    public Row {
      arguments = List.copyOf(arguments);
    }
  }

  public CountersModel {
    // Filtering and sorting happen in the canonical constructor, so every instance is already
    // ranked, including ones built directly.
    calls = calls.stream()
        .filter(call -> !call.function().startsWith(CallStackModel.ENTRY_STUB))
        .sorted(Comparator.comparingInt(BlackBoxData.Call::count).reversed()
            .thenComparing(BlackBoxData.Call::function))
        .toList();
  }

  public static CountersModel of(BlackBoxData box) {
    BlackBoxData.Counters counters = box.counters();
    return new CountersModel(
        counters.cycles(), counters.memoryPeakBytes(), counters.calls());
  }

  /** The counter rows: two scalars, the call heading, then one row per call or the empty cue. */
  public List<Row> rows() {
    List<Row> rows = new ArrayList<>();
    rows.add(new Row(CYCLES_KEY,
        List.of(Long.toString(this.cycles))));
    rows.add(new Row(MEMORY_KEY,
        List.of(Long.toString(this.memoryPeakBytes))));
    rows.add(new Row(CALLS_KEY, List.of()));
    // The empty cue follows the calls heading, so the section never ends at a bare heading.
    if (this.calls.isEmpty()) {
      rows.add(new Row(CALLS_NONE_KEY, List.of()));
    }
    for (BlackBoxData.Call call : this.calls) {
      rows.add(new Row(CALL_KEY, List.of(
          call.function(), Integer.toString(call.count()))));
    }
    return rows;
  }
}
