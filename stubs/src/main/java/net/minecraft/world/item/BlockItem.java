// Stand-in for Minecraft's BlockItem: the item that places a block.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Placing here sets the block, merges saved block entity data and shrinks the stack, but unlike
 * the game it does not check that the block can survive or that entities are in the way, and it
 * plays no sound and sends no game event.
 */
public class BlockItem extends Item {
    private static final String BLOCK_ENTITY_TAG = "BlockEntityTag";
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    /** Keeps block entity data on the stack, for the block placed from it. */
    public static void m_186338_(ItemStack stack, BlockEntityType<?> type, CompoundTag tag) {
        tag.m_128473_("x");
        tag.m_128473_("y");
        tag.m_128473_("z");
        if (tag.m_128456_()) {
            stack.m_41749_(BLOCK_ENTITY_TAG);
        } else {
            tag.putString("id", String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.m_7981_(type)));
            stack.m_41784_().m_128365_(BLOCK_ENTITY_TAG, tag);
        }
    }

    /** Places the block in front of the clicked face, then runs its placement hooks. */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        BlockPlaceContext place = new BlockPlaceContext(context);
        Level level = place.m_43725_();
        BlockPos pos = place.m_8083_();
        if (!level.m_8055_(pos).m_247087_()) {
            return InteractionResult.FAIL;
        }
        BlockState state = block.m_5573_(place);
        if (state == null || !level.m_7731_(pos, state, 11)) {
            return InteractionResult.FAIL;
        }
        ItemStack stack = place.m_43722_();
        Player player = place.m_43723_();
        BlockEntity entity = level.m_7702_(pos);
        CompoundTag data = stack.m_41783_() == null ? null : stack.m_41783_().m_128469_(BLOCK_ENTITY_TAG);
        if (entity != null && data != null && !data.m_128456_()) {
            CompoundTag merged = entity.m_187482_();
            merged.m_128391_(data);
            entity.m_142466_(merged);
            entity.m_6596_();
        }
        block.m_6402_(level, pos, state, player, stack);
        if (player instanceof ServerPlayer served) {
            served.m_8951_().increment(Stats.f_12982_.m_12902_(this), 1);
        }
        if (player == null || !player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return level.m_5776_() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    @Override
    public String m_5524_() {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(block);
        return "block." + id.m_135827_() + "." + id.m_135815_();
    }
}
