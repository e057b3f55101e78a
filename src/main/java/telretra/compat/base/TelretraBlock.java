/*
 * Adapts the game's block callbacks to the BlockHooks defaults, so subclasses override hooks
 * instead of game methods. Right-click first tries useWith with the stack from the given hand,
 * then useEmpty for the main hand only, and falls back to the superclass when both pass. Rotation
 * and mirroring go straight to rotated and mirrored. The overriding methods are final, so a
 * subclass cannot bypass the hooks.
 */
package telretra.compat.base;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Block shell. Extend to implement. */
public abstract class TelretraBlock extends Block implements BlockHooks {

  /** Creates the block. */
  protected <B extends TelretraBlock> TelretraBlock(
      BlockBehaviour.Properties properties, Function<BlockBehaviour.Properties, B> factory) {
    super(properties);
  }

  /** Handles right-click. useEmpty is only tried for the main hand. */
  @Override
  public final InteractionResult m_6227_(
      BlockState state,
      Level level,
      BlockPos pos,
      Player player,
      InteractionHand hand,
      BlockHitResult hit) {
    ItemStack stack = player.m_21120_(hand);
    InteractionResult result = useWith(stack, state, level, pos, player, hand, hit);
    // An off-hand call that passes useWith skips useEmpty and goes straight to the superclass.
    if (result == InteractionResult.PASS && hand == InteractionHand.MAIN_HAND) {
      result = useEmpty(state, level, pos, player, hit);
    }
    // Any non-PASS result, FAIL included, is returned as is without consulting the superclass.
    return result == InteractionResult.PASS ? super.m_6227_(state, level, pos, player, hand, hit)
        : result;
  }

  /** Handles block rotation. */
  @Override
  public final BlockState m_6843_(BlockState state, Rotation rotation) {
    return rotated(state, rotation);
  }

  /** Handles block mirroring. */
  @Override
  public final BlockState m_6943_(BlockState state, Mirror mirror) {
    return mirrored(state, mirror);
  }
}
