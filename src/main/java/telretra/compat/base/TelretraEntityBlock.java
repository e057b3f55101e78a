/*
 * Does what TelretraBlock does for blocks that have a block entity, always reports
 * RenderShape.MODEL, and keeps a block entity's carried data with its item. Loot drops that match
 * this block's item are rewritten from a TelretraBlockEntity found in the loot context. A separate
 * branch in m_5707_ spawns one extra item with the carried data before the normal superclass
 * handling runs.
 */
package telretra.compat.base;

import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

/** Entity block shell. Extend to implement. */
public abstract class TelretraEntityBlock extends BaseEntityBlock implements BlockHooks {

  /** Creates the block. */
  protected <B extends TelretraEntityBlock> TelretraEntityBlock(
      BlockBehaviour.Properties properties, Function<BlockBehaviour.Properties, B> factory) {
    super(properties);
  }

  /** Returns model render shape. */
  @Override
  public final RenderShape m_7514_(BlockState state) {
    return RenderShape.MODEL;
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
    if (result == InteractionResult.PASS && hand == InteractionHand.MAIN_HAND) {
      result = useEmpty(state, level, pos, player, hit);
    }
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

  /** Drops an item with the carried data when a creative player breaks the block. */
  @Override
  public final void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
    BlockEntity entity = level.m_7702_(pos);
    // All four conditions must hold. A block entity that is not BlockEntityHooks, or does not
    // carry, falls through to the plain superclass call.
    if (!level.m_5776_()
        && player.m_7500_()
        && entity instanceof BlockEntityHooks hooks
        && hooks.carries()) {
      // A fresh stack of this block's item receives the data through the entity's m_187476_; for a
      // TelretraBlockEntity that carries, this writes saveCarried output plus the marker.
      ItemStack stack = new ItemStack(this);
      entity.m_187476_(stack);
      // Adding 0.5 to each coordinate places the item at the block centre; for example, pos (10,
      // 64, -3) gives (10.5, 64.5, -2.5).
      ItemEntity item =
          new ItemEntity(
              level,
              pos.m_123341_() + 0.5D,
              pos.m_123342_() + 0.5D,
              pos.m_123343_() + 0.5D,
              stack);
      item.m_32060_();
      level.m_7967_(item);
    }
    // The superclass call runs whether or not an extra item was spawned.
    super.m_5707_(level, pos, state, player);
  }

  /** Carries block entity data into drops. */
  @Override
  public final List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
    List<ItemStack> drops = super.m_49635_(state, builder);
    // Only a TelretraBlockEntity in the loot context triggers rewriting; any other entity, or
    // none, leaves the drops as the superclass built them.
    if (builder.m_287159_(LootContextParams.f_81462_)
        instanceof TelretraBlockEntity entity) {
      for (ItemStack drop : drops) {
        // Only stacks of this block's own item are touched; other drops keep their data.
        if (drop.m_150930_(m_5456_())) {
          drop.m_41749_("BlockEntityTag");
          // The BlockEntityTag call on the drop always runs first. Carried data is added
          // afterwards only when carries() is true, so the carried write is the last change to the
          // drop.
          if (entity.carries()) {
            entity.m_187476_(drop);
          }
        }
      }
    }
    return drops;
  }
}
