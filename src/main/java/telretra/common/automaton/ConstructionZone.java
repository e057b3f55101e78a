package telretra.common.automaton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import telretra.common.terminal.TerminalBlockEntity;

/// The per-player construction zone: the union of cubes of fixed range around the construction
/// beacons a player owns.
public final class ConstructionZone {
  /// The zone's reach from a beacon on each axis.
  public static final int RADIUS = 16;

  private ConstructionZone() {}

  /// The zone as pure geometry: true if the candidate lies within the cube around any of the
  /// given beacon positions.
  static boolean contains(Collection<BlockPos> beacons, BlockPos candidate) {
    // Each beacon covers a cube 2 * RADIUS + 1 = 33 blocks wide with inclusive bounds. A beacon at
    // (0, 64, 0) covers x and z from -16 to 16 and y from 48 to 80.
    for (BlockPos beacon : beacons) {
      if (Math.abs(beacon.m_123341_() - candidate.m_123341_()) <= RADIUS
          && Math.abs(beacon.m_123342_() - candidate.m_123342_()) <= RADIUS
          && Math.abs(beacon.m_123343_() - candidate.m_123343_()) <= RADIUS) {
        return true;
      }
    }
    // An empty beacon list never contains anything.
    return false;
  }

  /// Gathers the nearby beacons the owner placed and checks the position against their zone.
  public static boolean inZone(ServerLevel level, UUID owner, BlockPos position) {
    List<BlockPos> owned = new ArrayList<>();
    // Only beacons that TerminalBlockEntity.around returns near the position are considered.
    for (ConstructionBeaconBlockEntity beacon : TerminalBlockEntity.around(
        level, position, ConstructionBeaconBlockEntity.class)) {
      // Unowned beacons and beacons of other players never count.
      if (beacon.owner().map(owner::equals).orElse(false)) {
        owned.add(beacon.m_58899_());
      }
    }
    return contains(owned, position);
  }
}
