package telretra.content.lite;

import java.util.HashMap;
import java.util.Map;

import telretra.content.progression.PlayerProgress;

/** Where a player's progression outlives one session. */
public interface ProgressStore {

  /**
   * The progress a source kept, empty when it never played.
   *
   * @param source the player's source, whatever the frontend keys progressions on
   * @return the kept progress
   */
  PlayerProgress load(String source);

  /**
   * Replaces the progress a source kept.
   *
   * @param source the player's source
   * @param progress their progress
   */
  void save(String source, PlayerProgress progress);

  /**
   * Progress that disappears with the process.
   *
   * @return a fresh store
   */
  static ProgressStore inMemory() {
    // Each call gets its own map, so two in-memory stores never share progress.
    Map<String, PlayerProgress> all = new HashMap<>();
    return new ProgressStore() {
      @Override
      public PlayerProgress load(final String source) {
        // An unknown source loads as empty progress, and nothing is stored for it.
        return all.getOrDefault(source, PlayerProgress.empty());
      }

      @Override
      public void save(final String source, final PlayerProgress progress) {
        // A later save replaces the earlier one whole.
        all.put(source, progress);
      }
    };
  }
}
