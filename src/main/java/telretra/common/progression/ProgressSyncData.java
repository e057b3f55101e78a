package telretra.common.progression;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import telretra.common.config.TelretraConfig;
import telretra.common.content.MissionOrder;
import telretra.content.model.ContentReference;
import telretra.content.model.Mission;
import telretra.content.progression.PlayerProgress;

/**
 * The progression snapshot the server sends to a player's client: what is unlocked, how each
 * mission has gone, which missions can be started, and the server's story and blocks switches.
 * Ids travel as their textual spelling, so the client needs no content lookup to read them.
 *
 * @param unlocked the unlocked {@linkplain ContentReference references}, spelled out
 * @param missions the record of each touched mission, by mission id
 * @param available the ids of the missions whose requirements are met, in curriculum order
 * @param storyEnabled whether the server runs the story (missions and the board)
 * @param startingLevel the player's starting level
 * @param blocksEnabled whether the server offers the blocks view
 */
public record ProgressSyncData(
    List<String> unlocked,
    Map<String, MissionRow> missions,
    List<String> available,
    boolean storyEnabled,
    String startingLevel,
    boolean blocksEnabled
) {

  private static final ProgressSyncData EMPTY = new ProgressSyncData(
      List.of(), Map.of(), List.of(), TelretraConfig.DEFAULTS.storyEnabled(),
      PlayerProgress.NOVICE, TelretraConfig.DEFAULTS.blocksEnabled());

  public ProgressSyncData {
    unlocked = List.copyOf(unlocked);
    missions = Collections.unmodifiableMap(new TreeMap<>(missions));
    available = List.copyOf(available);
  }

  /** Nothing synced yet: a novice with nothing unlocked, under the server defaults. */
  public static ProgressSyncData empty() {
    return EMPTY;
  }

  /**
   * The snapshot of {@code progress}, with availability decided by {@code order}.
   *
   * @param order the loaded missions in curriculum order
   * @param progress the player's progress
   * @param storyEnabled the server's story switch
   * @param blocksEnabled the server's blocks switch
   */
  public static ProgressSyncData of(
      final MissionOrder order,
      final PlayerProgress progress,
      final boolean storyEnabled,
      final boolean blocksEnabled
  ) {
    final List<String> unlocked = progress.unlocked().stream().map(ContentReference::toString).toList();
    final var missions = new TreeMap<String, MissionRow>();
    progress.missions().forEach((id, record) -> missions.put(id.toString(), new MissionRow(
        List.copyOf(record.stars()), record.attempts(), record.hintsUsed(), progress.completed(id))));
    final List<String> available = order.missions().stream()
        .filter(mission -> order.available(progress, mission))
        .map(Mission::id)
        .map(Object::toString)
        .toList();
    return new ProgressSyncData(unlocked, missions, available, storyEnabled, progress.startingLevel(),
        blocksEnabled);
  }

  /** The record of mission {@code id}; an untouched mission reads as no stars, no attempts. */
  public MissionRow row(final String id) {
    return missions.getOrDefault(id, MissionRow.NONE);
  }

  /** Whether {@code reference}, spelled out, is unlocked. */
  public boolean unlocked(final String reference) {
    return unlocked.contains(reference);
  }

  /**
   * Whether the codex entry {@code reference} is open: unlocked by progression, or read through a
   * quest ({@code recalled} holds the references the quests opened).
   */
  public boolean codex(final String reference, final Set<String> recalled) {
    return unlocked(reference) || recalled.contains(reference);
  }

  /**
   * One mission's standing.
   *
   * @param stars the ids of the stars earned so far
   * @param attempts the attempts charged so far
   * @param hintsUsed the hints read
   * @param completed whether the mission is finished
   */
  public record MissionRow(List<String> stars, int attempts, int hintsUsed, boolean completed) {

    /** An untouched mission. */
    static final MissionRow NONE = new MissionRow(List.of(), 0, 0, false);

    public MissionRow {
      stars = List.copyOf(stars);
    }
  }
}
