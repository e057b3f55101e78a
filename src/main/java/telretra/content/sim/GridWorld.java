/*
 * Keeps a bounded block grid in memory, with entities, their inventories and block containers,
 * behind the world, entity and inventory access interfaces. Air is never stored: absent positions
 * read as air, and setting air deletes the block and any container there. Block writes and moves
 * outside the bounds return false, while spawns and container placement outside them throw. Sorted
 * maps make iteration follow position order and entity-id order. Each inventory is replaced by the
 * updated value that insert or remove returns.
 */
package telretra.content.sim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import telretra.content.ContentId;
import telretra.content.world.BlockPattern;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Direction;
import telretra.content.world.EntityAccess;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;
import telretra.content.world.InventoryAccess;
import telretra.content.world.ItemStack;
import telretra.content.world.Region;
import telretra.content.world.WorldAccess;

public final class GridWorld implements WorldAccess, EntityAccess, InventoryAccess {
    private final Region bounds;
    private final TreeMap<BlockPos, BlockState> blocks = new TreeMap<>();
    private final TreeMap<Long, EntityState> entities = new TreeMap<>();
    private final TreeMap<Long, Inventory> inventories = new TreeMap<>();
    private final TreeMap<BlockPos, Inventory> containers = new TreeMap<>();
    /**
     * Ids start at 1 and only increase, so removing an entity never frees its id for reuse.
     */
    private long nextEntityId = 1;

    public GridWorld(Region bounds) {
        this.bounds = bounds;
    }

    /** World with the pattern applied at origin and sized exactly to its footprint. */
    public static GridWorld fromPattern(BlockPattern pattern) {
        GridWorld world = new GridWorld(pattern.regionAt(BlockPos.ORIGIN));
        world.place(pattern, BlockPos.ORIGIN);
        return world;
    }

    public void place(BlockPattern pattern, BlockPos origin) {
        // Walks the pattern's footprint at the origin and shifts each cell by origin. Cells that
        // land outside the bounds are skipped, because setBlock returns false for them.
        for (BlockPos relative : pattern.regionAt(BlockPos.ORIGIN).positions()) {
            setBlock(relative.plus(origin), pattern.blockAt(relative));
        }
    }

    @Override
    public Region bounds() {
        return bounds;
    }

    @Override
    public BlockState blockAt(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? BlockState.AIR : state;
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state) {
        if (!bounds.contains(pos)) {
            return false;
        }
        if (state.isAir()) {
            blocks.remove(pos);
            containers.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        return true;
    }

    @Override
    public boolean setBlock(long actor, BlockPos pos, BlockState state) {
        // Succeeds only when the write changes air to solid or solid to air. Replacing one solid
        // block with another, or air with air, returns false before the grid is touched.
        return state.isAir() != blockAt(pos).isAir() && setBlock(pos, state);
    }

    public Map<BlockPos, BlockState> blocks() {
        // Copying into a new TreeMap gives callers a position-sorted snapshot that later writes do
        // not change.
        return Collections.unmodifiableMap(new TreeMap<>(blocks));
    }

    @Override
    public List<EntityState> entities() {
        // Ascending id order, which is also spawn order.
        return List.copyOf(new ArrayList<>(entities.values()));
    }

    @Override
    public Optional<EntityState> entity(long id) {
        return Optional.ofNullable(entities.get(id));
    }

    @Override
    public EntityState spawn(ContentId type, BlockPos position, Direction facing) {
        if (!bounds.contains(position)) {
            throw new IllegalArgumentException("Spawn position " + position + " is outside " + bounds);
        }
        // The counter advances only after the bounds check has passed, so a rejected spawn
        // consumes no id.
        EntityState entity = new EntityState(nextEntityId++, type, position, facing);
        entities.put(entity.id(), entity);
        return entity;
    }

    public EntityState spawn(ContentId type, BlockPos position, Direction facing, Inventory inventory) {
        EntityState entity = spawn(type, position, facing);
        inventories.put(entity.id(), inventory);
        return entity;
    }

    @Override
    public boolean remove(long id) {
        // The inventory is dropped even when no entity has this id. The result reports only
        // whether an entity existed.
        inventories.remove(id);
        return entities.remove(id) != null;
    }

    @Override
    public boolean moveEntity(long id, BlockPos destination) {
        EntityState entity = entities.get(id);
        // Fails for an unknown id, a destination outside the bounds, or any non-air block there.
        // Other entities at the destination are not checked.
        if (entity == null || !bounds.contains(destination) || !blockAt(destination).isAir()) {
            return false;
        }
        entities.put(id, entity.at(destination));
        return true;
    }

    @Override
    public boolean turnEntity(long id, Direction facing) {
        EntityState entity = entities.get(id);
        if (entity == null) {
            return false;
        }
        entities.put(id, entity.facing(facing));
        return true;
    }

    @Override
    public Optional<Inventory> inventoryOf(long entityId) {
        return Optional.ofNullable(inventories.get(entityId));
    }

    @Override
    public Optional<Inventory> containerAt(BlockPos pos) {
        return Optional.ofNullable(containers.get(pos));
    }

    /**
     * No block is required at the position, but later setting air there deletes the container.
     */
    public void putContainer(BlockPos pos, Inventory inventory) {
        if (!bounds.contains(pos)) {
            throw new IllegalArgumentException("Container position " + pos + " is outside " + bounds);
        }
        containers.put(pos, inventory);
    }

    @Override
    public boolean give(long entityId, ItemStack stack) {
        Inventory inventory = inventories.get(entityId);
        if (inventory == null) {
            return false;
        }
        // An empty result leaves the stored inventory unchanged and returns false. A present one
        // replaces it, and store, take and withdraw follow the same rule.
        Optional<Inventory> next = inventory.insert(stack);
        next.ifPresent(updated -> inventories.put(entityId, updated));
        return next.isPresent();
    }

    @Override
    public boolean take(long entityId, ItemStack stack) {
        Inventory inventory = inventories.get(entityId);
        if (inventory == null) {
            return false;
        }
        Optional<Inventory> next = inventory.remove(stack);
        next.ifPresent(updated -> inventories.put(entityId, updated));
        return next.isPresent();
    }

    @Override
    public boolean store(BlockPos pos, ItemStack stack) {
        Inventory inventory = containers.get(pos);
        if (inventory == null) {
            return false;
        }
        Optional<Inventory> next = inventory.insert(stack);
        next.ifPresent(updated -> containers.put(pos, updated));
        return next.isPresent();
    }

    @Override
    public boolean withdraw(BlockPos pos, ItemStack stack) {
        Inventory inventory = containers.get(pos);
        if (inventory == null) {
            return false;
        }
        Optional<Inventory> next = inventory.remove(stack);
        next.ifPresent(updated -> containers.put(pos, updated));
        return next.isPresent();
    }
}
