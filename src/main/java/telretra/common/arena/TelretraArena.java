/*
 * Arranges up to 256 arena slots as a 16 by 16 grid in one dedicated arena level, with origins 256
 * blocks apart at height 64. `slotOrigin` and `slotIndex` convert in both directions between a
 * slot number and the origin of that slot, and `level` finds the arena level on a running server.
 */
package telretra.common.arena;

import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import telretra.common.TelretraMod;

public final class TelretraArena {
  public static final int SLOT_PITCH = 256;
  public static final int SLOT_Y = 64;
  public static final int MAX_SLOTS = 256;

  private static final int SLOTS_PER_ROW = 16;

  /**
   * The holder class builds the key only when `key()` is first called.
   */
  private static final class Key {
    static final ResourceKey<Level> VALUE =
        ResourceKey.m_135785_(Registries.f_256858_, TelretraMod.id("arena"));
  }

  private TelretraArena() {}

  public static ResourceKey<Level> key() {
    return Key.VALUE;
  }

  public static BlockPos slotOrigin(int slot) {
    if (slot < 0 || slot >= MAX_SLOTS) {
      throw new IllegalArgumentException("Slot out of range: " + slot);
    }
    // Slot 17 gives column 1 and row 1, so its origin is (256, 64, 256).
    int column = slot % SLOTS_PER_ROW;
    int row = slot / SLOTS_PER_ROW;
    return new BlockPos(column * SLOT_PITCH, SLOT_Y, row * SLOT_PITCH);
  }

  public static OptionalInt slotIndex(BlockPos origin) {
    // `floorDiv` turns a coordinate of -1 into column -1, which the range check rejects; plain
    // division would round it up to column 0.
    int column = Math.floorDiv(origin.m_123341_(), SLOT_PITCH);
    int row = Math.floorDiv(origin.m_123343_(), SLOT_PITCH);
    if (column < 0 || column >= SLOTS_PER_ROW || row < 0 || row >= SLOTS_PER_ROW) {
      return OptionalInt.empty();
    }
    int slot = row * SLOTS_PER_ROW + column;
    // Only an exact slot origin matches; any other point inside a slot's square, or a different
    // height, gives empty.
    return slotOrigin(slot).equals(origin) ? OptionalInt.of(slot) : OptionalInt.empty();
  }

  public static Optional<ServerLevel> level(MinecraftServer server) {
    // Empty when the server has no level under the arena key.
    return Optional.ofNullable(server.m_129880_(key()));
  }
}
