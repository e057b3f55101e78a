package telretra.compat.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Block hooks. Implemented by game classes. */
public interface BlockHooks {

  /** Called when used with item. */
  default InteractionResult useWith(
      ItemStack stack,
      BlockState state,
      Level level,
      BlockPos pos,
      Player player,
      InteractionHand hand,
      BlockHitResult hit) {
    // Called for either hand with that hand's stack; any result other than PASS is returned
    // without running the superclass handler.
    return InteractionResult.PASS;
  }

  /** Called for the main hand when useWith passes. */
  default InteractionResult useEmpty(
      BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
    // Never reached for the off hand; PASS here falls through to the superclass.
    return InteractionResult.PASS;
  }

  /** Called to rotate the state. */
  default BlockState rotated(BlockState state, Rotation rotation) {
    // The shell's override is final, so this hook is the only place to change rotation.
    return state;
  }

  /** Called to mirror the state. */
  default BlockState mirrored(BlockState state, Mirror mirror) {
    return state;
  }
}
