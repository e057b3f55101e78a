/*
 * Copies one region's non-air blocks, its containers, the entities standing in it and their
 * inventories into immutable sorted collections, then answers lookups from that copy alone.
 * capture walks each position, skipping those outside the world's bounds or holding air, and asks
 * for a container only at kept blocks; it then filters all entities by the region. The compact
 * constructor copies and re-sorts whatever it is given, so both ways of building a snapshot
 * iterate in the same order.
 */
package telretra.content.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import telretra.content.ContentId;

/**
 * A frozen view of one region of the world at one tick: its non-air blocks, the
 * entities standing in it, their inventories, and the containers among its blocks.
 */
public record WorldSnapshot(long tick, Region view, Map<BlockPos, BlockState> blocks,
                            List<EntityState> entities, Map<Long, Inventory> inventories,
                            Map<BlockPos, Inventory> containers) {

    public WorldSnapshot {
        // Keys sort by BlockPos's natural order; blockAt maps an absent key back to air.
        blocks = Collections.unmodifiableMap(new TreeMap<>(blocks));
        var sorted = new ArrayList<>(entities);
        // Sorting by id makes entity and entitiesIn scan, and entitiesIn return, entities in
        // ascending id order whatever order the caller gave.
        sorted.sort(Comparator.comparingLong(EntityState::id));
        entities = List.copyOf(sorted);
        inventories = Collections.unmodifiableMap(new TreeMap<>(inventories));
        containers = Collections.unmodifiableMap(new TreeMap<>(containers));
    }

    public static WorldSnapshot capture(WorldAccess world, EntityAccess entityAccess,
                                        InventoryAccess inventoryAccess, Clock clock, Region region) {
        var blocks = new TreeMap<BlockPos, BlockState>();
        var containers = new TreeMap<BlockPos, Inventory>();
        for (var pos : region.positions()) {
            // A region that overhangs the world keeps only its inside part; the outer cells then
            // read as air through blockAt.
            if (!world.bounds().contains(pos))
                continue;
            var state = world.blockAt(pos);
            // Skipping air keeps the map sparse, so a container in an air cell is never captured.
            if (state.isAir())
                continue;
            blocks.put(pos, state);
            inventoryAccess.containerAt(pos).ifPresent(inventory -> containers.put(pos, inventory));
        }

        var entities = new ArrayList<EntityState>();
        var inventories = new TreeMap<Long, Inventory>();
        for (var entity : entityAccess.entities()) {
            // Entities are filtered by the region, not the world bounds; one with no inventory is
            // kept but gets no inventories entry.
            if (!region.contains(entity.position()))
                continue;
            entities.add(entity);
            inventoryAccess.inventoryOf(entity.id())
                    .ifPresent(inventory -> inventories.put(entity.id(), inventory));
        }
        // The tick is read only after both walks finish.
        return new WorldSnapshot(clock.tick(), region, blocks, entities, inventories, containers);
    }

    /** The block a position holds, air where the snapshot records none. */
    public BlockState blockAt(BlockPos pos) {
        var state = blocks.get(pos);
        return state == null ? BlockState.AIR : state;
    }

    public Optional<EntityState> entity(long id) {
        for (var entity : entities) {
            if (entity.id() == id)
                return Optional.of(entity);
        }
        return Optional.empty();
    }

    /** The captured entities of {@code type} standing inside {@code region}. */
    public List<EntityState> entitiesIn(Region region, ContentId type) {
        var result = new ArrayList<EntityState>();
        for (var entity : entities) {
            if (entity.type().equals(type) && region.contains(entity.position()))
                result.add(entity);
        }
        return List.copyOf(result);
    }

    /**
     * Empty both for an id that was not captured and for a captured entity that has no inventory.
     */
    public Optional<Inventory> inventoryOf(long id) { return Optional.ofNullable(inventories.get(id)); }

    public Optional<Inventory> containerAt(BlockPos pos) { return Optional.ofNullable(containers.get(pos)); }
}
