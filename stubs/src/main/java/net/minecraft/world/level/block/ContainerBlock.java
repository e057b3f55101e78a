// Stand-in for Minecraft's chest and barrel blocks: a block holding a container block entity.
package net.minecraft.world.level.block;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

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
}
