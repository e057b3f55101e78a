package telretra.common.quest;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

import telretra.common.persistence.PlayerSlots;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;

/**
 * Where what a player has finished lives. Unreadable data is read-only, so
 * it is never overwritten.
 */
public final class QuestStore {

  private final BiConsumer<ServerPlayer, QuestState> sync;

  public QuestStore(final BiConsumer<ServerPlayer, QuestState> sync) {
    this.sync = sync;
  }

  /** What this player has finished. */
  public QuestState get(final ServerPlayer player) {
    return PlayerSlots.QUESTS.get(player);
  }

  /**
   * Stores, then syncs the state to the player; false when it was not stored.
   */
  public boolean set(final ServerPlayer player, final QuestState questState) {
    if (!PlayerSlots.QUESTS.set(player, questState)) return false;
    // The sync runs only after a successful store, so the player is never sent a state that was
    // not kept.
    sync.accept(player, questState);
    return true;
  }

  /** Whether this player's quest data is unreadable and so read-only. */
  public boolean unreadable(final ServerPlayer player) {
    return PlayerSlots.QUESTS.readOnly(player);
  }

  /**
   * Everything a new connection needs to see: the state, and - when the
   * data is unreadable - the warning.
   */
  public void joined(final ServerPlayer player) {
    // The state is synced even when the data is unreadable; the warning follows it.
    sync.accept(player, get(player));
    if (unreadable(player)) Compat.tell(
      player,
      Texts.translatable(DATA_UNREADABLE_KEY)
    );
  }

  /**
   * The unreadable-data warning.
   */
  public static final String DATA_UNREADABLE_KEY = "ui.telretra.quest.data_unreadable";

  /**
   * The installed store; throws when none is installed. */
  public static QuestStore global() {
    // Every quest path reads this, so install must run before any of them.
    return Objects.requireNonNull(Holder.global, "no QuestStore installed");
  }

  @SuppressFBWarnings(
    value = "EI_EXPOSE_STATIC_REP2",
    justification = "the seam that swaps the process-wide store; the store " +
      "is the mutable state"
  )
  public static void install(final QuestStore store) {
    // This replaces the store for the whole process; later global calls see the new one.
    Holder.global = store;
  }

  private static final class Holder {
    private static @Nullable QuestStore global;
  }
}
