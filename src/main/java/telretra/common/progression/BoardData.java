package telretra.common.progression;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import telretra.common.content.MissionOrder;
import telretra.content.model.Mission;
import telretra.content.progression.PlayerProgress;
import telretra.i18n.MessageKey;

/**
 * The mission board as the server sends it: one row per mission in curriculum order, and the id
 * of the mission the board points the player at.
 *
 * @param rows the missions, in curriculum order
 * @param next the first mission that is available and not yet completed, or empty when there is none
 */
public record BoardData(List<Row> rows, String next) {

  public BoardData {
    rows = List.copyOf(rows);
  }

  /**
   * The board for {@code progress}.
   *
   * @param order the loaded missions in curriculum order
   * @param progress the player's progress
   * @param render a message key's text in the player's language
   */
  public static BoardData of(
      final MissionOrder order,
      final PlayerProgress progress,
      final Function<MessageKey, String> render
  ) {
    final List<Row> rows = new ArrayList<>();
    String next = "";
    for (final Mission mission : order.missions()) {
      final State state = progress.completed(mission.id()) ? State.COMPLETED
          : order.available(progress, mission) ? State.AVAILABLE
          : State.LOCKED;
      final String id = mission.id().toString();
      if (next.isEmpty() && state == State.AVAILABLE) next = id;
      rows.add(new Row(
          id,
          mission.act(),
          mission.chapter(),
          render.apply(mission.title()),
          state,
          progress.of(mission.id()).stars().size(),
          mission.stars().size(),
          mission.type() == Mission.Type.EXAMINATION));
    }
    return new BoardData(rows, next);
  }

  /**
   * One mission on the board.
   *
   * @param id the mission id
   * @param act the act it belongs to
   * @param chapter the chapter within the act
   * @param title the title in the player's language
   * @param state whether it is locked, available or completed
   * @param starsEarned the stars earned so far
   * @param starsTotal the stars the mission offers
   * @param examination whether it is the act's examination
   */
  public record Row(
      String id,
      int act,
      int chapter,
      String title,
      State state,
      int starsEarned,
      int starsTotal,
      boolean examination
  ) {
  }

  /** Where a mission stands for the player. The wire carries the ordinal: append only. */
  public enum State {
    /** Its requirements are not met yet. */
    LOCKED,
    /** It can be started. */
    AVAILABLE,
    /** It has been finished. */
    COMPLETED
  }
}
