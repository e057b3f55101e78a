package telretra.common.persistence;

import com.mojang.serialization.Codec;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

import telretra.compat.data.SavedStores;
import telretra.compat.data.SavedType;
import telretra.compat.data.TelretraSavedData;
import telretra.compat.world.Levels;

/**
 * Backs player slots with one saved-data store per slot, kept on the
 * overworld and keyed by player UUID.
 */
public final class SavedSlots implements PlayerSlot.Factory {
  @Override
  public <T> PlayerSlot.Cell<T> create(PlayerSlot<T> slot) {
    // The type is built once per cell, so every read and write for this slot resolves the same
    // saved-data key and codec.
    final var type = type(slot);
    return new PlayerSlot.Cell<T>() {
      @Override
      public @Nullable Kept<T> read(ServerPlayer player) {
        // Null when this player has nothing saved for the slot.
        return store(player).values.get(player.m_20148_());
      }

      @Override
      public void write(ServerPlayer player, Kept<T> value) {
        final var store = store(player);
        store.values.put(player.m_20148_(), value);
        store.m_77762_();
      }

      private Store<T> store(ServerPlayer player) {
        // The store is looked up on every call rather than held. requireNonNull throws if the
        // player's level yields no server.
        return SavedStores.of(Objects.requireNonNull(Levels.of(player).m_7654_()).m_129783_(), type);
      }
    };
  }

  /**
   * The slot's durable identity: {@code player_<slot path>}, holding player
   * UUIDs keyed to the slot's value codec. Changing the key migrates nothing;
   * it orphans what was saved.
   */
  static <T> SavedType<Store<T>> type(PlayerSlot<T> slot) {
    // Map keys go through UUID_STRING because the map codec writes its keys as strings.
    final var codec = Codec.unboundedMap(TelretraCodecs.UUID_STRING, slot.codec())
        .fieldOf("players")
        .codec()
        .xmap(Store::new, store -> store.values);
    return new SavedType<>("player_" + slot.id().m_135815_(), Store::new, codec);
  }

  /** All players' values for one slot. */
  static final class Store<T> extends TelretraSavedData {
    /** Keyed by player UUID. */
    final Map<UUID, Kept<T>> values;

    Store() {
      // A new store starts empty, with no players.
      this(Map.of());
    }

    private Store(Map<UUID, Kept<T>> values) {
      // A mutable copy; the TreeMap keeps the saved order deterministic.
      this.values = new TreeMap<>(values);
    }
  }
}
