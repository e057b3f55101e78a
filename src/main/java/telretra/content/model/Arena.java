package telretra.content.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.content.world.BlockPattern;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Direction;
import telretra.content.world.Region;

/**
 * The ground a mission is played on, in arena coordinates from the origin.
 *
 * @param template the game structure the arena is built from
 * @param size the extent of the arena, every axis positive
 * @param regions named boxes inside the arena
 * @param spawns named places where bots appear
 * @param layout the blocks of the arena, when the pack gives them itself
 */
public record Arena(int schemaVersion, ContentId id, ContentId template, BlockPos size, Map<String, Region> regions,
        Map<String, SpawnPoint> spawns, @Nullable Layout layout) {

    public static final int CURRENT_SCHEMA_VERSION = 1;

    /** The region name that always stands for the whole arena. */
    public static final String AREA = "area";

    public Arena {
        regions = Collections.unmodifiableMap(new LinkedHashMap<>(regions));
        spawns = Collections.unmodifiableMap(new LinkedHashMap<>(spawns));
        Region bounds = Region.ofSize(size.x(), size.y(), size.z());
        regions.forEach((name, region) -> {
            if (!bounds.contains(region.min()) || !bounds.contains(region.max()))
                throw new IllegalArgumentException("Region '" + name + "' lies outside the arena size " + size);
        });
        spawns.forEach((name, spawn) -> {
            if (!bounds.contains(spawn.position()))
                throw new IllegalArgumentException("Spawn '" + name + "' lies outside the arena size " + size);
        });
        if (layout != null && !layout.pattern().size().equals(size))
            throw new IllegalArgumentException("Layout size " + layout.pattern().size() + " differs from the arena size " + size);
    }

    /** The whole arena. */
    public Region bounds() {
        return Region.ofSize(size.x(), size.y(), size.z());
    }

    /** A named region; {@value #AREA} is the whole arena. */
    public Optional<Region> region(String name) {
        if (name.equals(AREA))
            return Optional.of(bounds());
        return Optional.ofNullable(regions.get(name));
    }

    public Optional<SpawnPoint> spawn(String name) {
        return Optional.ofNullable(spawns.get(name));
    }

    public Optional<Layout> embeddedLayout() {
        return Optional.ofNullable(layout);
    }

    /** Where a bot appears and which way it faces. */
    public record SpawnPoint(BlockPos position, Direction facing) {
    }

    /**
     * Blocks given as layers of character rows: layers bottom-up, rows along z,
     * characters along x.
     *
     * @param palette what each character stands for
     * @param layers the layers, bottom first
     */
    public record Layout(Map<Character, BlockState> palette, List<List<String>> layers) {

        public Layout {
            palette = Collections.unmodifiableMap(new LinkedHashMap<>(palette));
            layers = layers.stream().map(List::copyOf).toList();
            BlockPattern.fromLayers(palette, layers);
        }

        /** The blocks of this layout. */
        public BlockPattern pattern() {
            return BlockPattern.fromLayers(palette, layers);
        }
    }
}
