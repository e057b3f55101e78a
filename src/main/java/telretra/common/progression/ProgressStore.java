package telretra.common.progression;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

import telretra.common.persistence.PlayerSlots;
import telretra.content.progression.PlayerProgress;

/**
 * Where a player's progression lives on the server: the {@link PlayerSlots#PROGRESS} slot, with
 * every stored change synced to the player. Unreadable data is read-only, so it is never
 * overwritten.
 */
public final class ProgressStore {

  private final BiConsumer<ServerPlayer, PlayerProgress> sync;

  private ProgressStore(final BiConsumer<ServerPlayer, PlayerProgress> sync) {
    this.sync = sync;
  }

  /** A store over the progress slot that hands each stored change to {@code sync}. */
  public static ProgressStore onSlot(final BiConsumer<ServerPlayer, PlayerProgress> sync) {
    return new ProgressStore(sync);
  }

  /** This player's progress; empty progress when none is stored or it is unreadable. */
  public PlayerProgress get(final ServerPlayer player) {
    return PlayerSlots.PROGRESS.get(player);
  }

  /**
   * Stores, then syncs the progress to the player; false when it was not stored.
   */
  public boolean set(final ServerPlayer player, final PlayerProgress progress) {
    if (!PlayerSlots.PROGRESS.set(player, progress)) return false;
    sync.accept(player, progress);
    return true;
  }

  /** Whether this player has a progression profile at all, readable or not. */
  public boolean has(final ServerPlayer player) {
    return PlayerSlots.PROGRESS.has(player);
  }

  /** The installed store; throws when none is installed. */
  public static ProgressStore global() {
    return Objects.requireNonNull(Holder.global, "no ProgressStore installed");
  }

  @SuppressFBWarnings(
    value = "EI_EXPOSE_STATIC_REP2",
    justification = "the seam that swaps the process-wide store; the store " +
      "is the mutable state"
  )
  public static void install(final ProgressStore store) {
    Holder.global = store;
  }

  private static final class Holder {
    private static @Nullable ProgressStore global;
  }
}
