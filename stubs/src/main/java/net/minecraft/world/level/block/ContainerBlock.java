// Stand-in for Minecraft's chest and barrel blocks: a block holding a container block entity, opened by a right-click.
package net.minecraft.world.level.block;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Makes its block entity through the given factory. A right-click on the server unpacks any loot
 * table and opens a three-row chest menu.
 */
public class ContainerBlock extends BaseEntityBlock {
    private final BiFunction<BlockPos, BlockState, BlockEntity> entity;

    public ContainerBlock(BlockBehaviour.Properties properties, BiFunction<BlockPos, BlockState, BlockEntity> entity) {
        super(properties);
        this.entity = entity;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return entity.apply(pos, state);
    }

    /** A right-click opens the container's three rows over the player's inventory. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        if (level.m_7702_(pos) instanceof Container container) {
            if (container instanceof RandomizableContainerBlockEntity loot) loot.unpackLootTable(player);
            Component title = Component.m_237115_("container." + BuiltInRegistries.f_256975_.m_7981_(this).m_135815_());
            // Always three rows here, whereas Minecraft gives a double chest six.
            player.m_5893_(new SimpleMenuProvider((id, inventory, who) -> new ChestMenu(MenuType.f_39959_, id, inventory, container, 3), title));
        }
        return InteractionResult.CONSUME;
    }
}
