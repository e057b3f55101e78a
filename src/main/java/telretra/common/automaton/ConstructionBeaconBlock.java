/*
 * Defines the beacon block, which creates a beacon block entity for its position and, after
 * placement, may record the placer as the beacon's owner. Ownership is set only when the placement
 * runs on a server level, the placer is a player, and the block entity at that position is a
 * beacon entity. In that case the player's id is stored on the entity and the placement is logged.
 */
package telretra.common.automaton;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

import telretra.common.playtest.PlaytestLog;
import telretra.compat.base.TelretraEntityBlock;

/// The construction beacon. The player who places one owns it, and the zone around it becomes
/// part of that player's construction zone.
public final class ConstructionBeaconBlock extends TelretraEntityBlock {
  public ConstructionBeaconBlock(BlockBehaviour.Properties properties) {
    super(properties, ConstructionBeaconBlock::new);
  }

  @Override
  public BlockEntity m_142194_(BlockPos position, BlockState state) {
    // Each call creates a new, unowned entity; the owner is assigned afterwards in the placement
    // hook.
    return new ConstructionBeaconBlockEntity(position, state);
  }

  @Override
  public void m_6402_(
      Level level,
      BlockPos position,
      BlockState state,
      @Nullable LivingEntity placed,
      ItemStack stack) {
    // A client-side placement, a non-player placer, or a missing or different block entity at the
    // position leaves the beacon unowned and writes no log entry.
    super.m_6402_(level, position, state, placed, stack);
    // Only a player placer becomes the owner.
    if (level instanceof ServerLevel
        && placed instanceof Player actor
        && level.m_7702_(position) instanceof ConstructionBeaconBlockEntity fresh) {
      fresh.setOwner(actor.m_20148_());
      // The log entry takes the value from `m_46467_`, the placer's id and the event name
      // "beacon_placed".
      PlaytestLog.global()
          .sandbox(level.m_46467_(), actor.m_20148_(), "beacon_placed");
    }
  }
}
