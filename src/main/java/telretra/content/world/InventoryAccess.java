package telretra.content.world;

import java.util.Optional;

/**
 * Access to entity inventories and block containers.
 */
public interface InventoryAccess {

    /**
     * Stores {@code stack} in the container at {@code pos} on behalf of
     * {@code actor}; by default the actor is ignored.
     */
    default boolean store(long actor, BlockPos pos, ItemStack stack) {
        return store(pos, stack);
    }

    /**
     * Like store, the default drops the actor and calls the actor-less form.
     */
    default boolean withdraw(long actor, BlockPos pos, ItemStack stack) {
        return withdraw(pos, stack);
    }

    /** Form for callers with no acting entity to name. */
    boolean store(BlockPos pos, ItemStack stack);

    /**
     * The actor-less counterpart of withdraw with an actor.
     */
    boolean withdraw(BlockPos pos, ItemStack stack);

    Optional<Inventory> inventoryOf(long id);

    /** The contents of the container at {@code pos}, or empty when there is none. */
    Optional<Inventory> containerAt(BlockPos pos);

    boolean give(long id, ItemStack stack);

    boolean take(long id, ItemStack stack);
}
