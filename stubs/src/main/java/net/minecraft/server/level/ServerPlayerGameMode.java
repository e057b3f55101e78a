// Stand-in for Minecraft's ServerPlayerGameMode: the acts a player does by hand on blocks, items and entities.
package net.minecraft.server.level;


import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** Right-click on a block: the block's use first (unless sneaking with an item), then the item's useOn. */
    public InteractionResult useItemOn(InteractionHand hand, BlockHitResult hit) {
        ServerLevel level = player.m_284548_();
        ItemStack stack = player.m_21120_(hand);
        BlockState state = level.m_8055_(hit.m_82425_());
        if (!(player.m_36341_() && !stack.m_41619_())) {
            InteractionResult used = state.m_60734_().m_6227_(state, level, hit.m_82425_(), player, hand, hit);
            if (used.m_19077_()) {
                return used;
            }
        }
        return stack.m_41619_() ? InteractionResult.PASS : stack.m_41720_().m_6225_(new UseOnContext(player, hand, hit));
    }

    /** Right-click in the air with the item in hand. */
    public InteractionResult useItem(InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (stack.m_41619_()) {
            return InteractionResult.PASS;
        }
        InteractionResultHolder<ItemStack> result = stack.m_41720_().m_7203_(player.m_284548_(), player, hand);
        if (result.m_19095_() != stack) {
            player.m_21008_(hand, result.m_19095_());
        }
        return result.m_19089_();
    }

    /** Right-click on an entity. */
    public InteractionResult interact(Entity entity, InteractionHand hand) {
        return entity.m_6096_(player, hand);
    }

    /** Left-click on an entity: unless the entity takes the attack as something else, it is hit. */
    public void attack(Entity entity) {
        if (!entity.m_7313_(player)) {
            entity.m_6469_(new DamageSource("player"), 1.0F);
        }
    }
}
