package telretra.compat.registry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Creates a block entity at a position for a block state. */
@FunctionalInterface
public interface BlockEntityFactory<T extends BlockEntity> {

	/**
	 * Given the position and state that the new block entity is for.
	 */
	T create(BlockPos position, BlockState state);

}
