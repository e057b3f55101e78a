/*
 * Block entity that stores a beacon's owner as an optional player id, written and read under
 * `OWNER_KEY` with the `UUID_INTS` codec.
 */
package telretra.common.automaton;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraContent;
import telretra.common.persistence.TelretraCodecs;
import telretra.compat.base.TelretraBlockEntity;
import telretra.compat.data.DataIn;
import telretra.compat.data.DataOut;

/// The beacon's durable fact: who placed it.
public final class ConstructionBeaconBlockEntity extends TelretraBlockEntity {
  public static final String OWNER_KEY = "telretra_owner";

  /**
   * Null means unowned, which is the state of every new beacon until `setOwner` runs.
   */
  private @Nullable UUID owner;

  public ConstructionBeaconBlockEntity(BlockPos position, BlockState state) {
    super(TelretraContent.CONSTRUCTION_BEACON_BLOCK_ENTITY, position, state);
  }

  public Optional<UUID> owner() {
    return Optional.ofNullable(owner);
  }

  /**
   * Package-private, so only code in this package, such as the block's placement hook, can assign
   * an owner.
   */
  void setOwner(UUID owner) {
    this.owner = owner;
    m_6596_();
  }

  @Override
  public void loadData(DataIn in) {
    // A beacon without a saved owner reads as unowned.
    owner = in.get(OWNER_KEY, TelretraCodecs.UUID_INTS).orElse(null);
  }

  @Override
  public void saveData(DataOut out) {
    // Uses the same key and codec that `loadData` reads, so a saved owner comes back on load.
    out.putNullable(OWNER_KEY, TelretraCodecs.UUID_INTS, owner);
  }
}
