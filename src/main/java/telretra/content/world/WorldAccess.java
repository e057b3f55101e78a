package telretra.content.world;

/** Read and write access to the world's blocks. */
public interface WorldAccess {

    Region bounds();

    /**
     * WorldSnapshot.capture never asks for positions outside bounds, so those read as air in a
     * snapshot.
     */
    BlockState blockAt(BlockPos pos);

    /** Whether the change took effect. */
    boolean setBlock(BlockPos pos, BlockState state);

    /**
     * @param actor the entity making the change; by default it is ignored
     */
    default boolean setBlock(long actor, BlockPos pos, BlockState state) {
        return setBlock(pos, state);
    }
}
