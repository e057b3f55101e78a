package telretra.content.world;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import telretra.content.ContentId;

/**
 * Wheat: its identifiers, growth age, and the light a planned plot gives its cells.
 */
public final class Crops {

    private Crops() {}

    public static final ContentId WHEAT = new ContentId("minecraft", "wheat");

    public static final ContentId SEEDS = new ContentId("minecraft", "wheat_seeds");

    public static final ContentId FARMLAND = new ContentId("minecraft", "farmland");

    /** Fully grown: {@code wheat[age=7]}. */
    public static final int RIPE_AGE = 7;

    /**
     * This state names no age, so through matches it accepts wheat at any age.
     */
    public static final BlockState PLANTED = new BlockState(WHEAT);

    public static final ItemStack HARVEST = new ItemStack(WHEAT, 1);

    public static final ItemStack SEED = new ItemStack(SEEDS, 1);

    /** The least light a cell needs for wheat to grow. */
    public static final int MIN_LIGHT = 8;

    /** The blocks that light a cell, and the light each gives at the source. */
    public static final Map<ContentId, Integer> LUMINANCE = Collections.unmodifiableMap(new TreeMap<>(Map.ofEntries(
            Map.entry(ContentId.parse("minecraft:glowstone"), 15),
            Map.entry(ContentId.parse("minecraft:sea_lantern"), 15),
            Map.entry(ContentId.parse("minecraft:lantern"), 15),
            Map.entry(ContentId.parse("minecraft:jack_o_lantern"), 15),
            Map.entry(ContentId.parse("minecraft:shroomlight"), 15),
            Map.entry(ContentId.parse("minecraft:torch"), 14),
            Map.entry(ContentId.parse("minecraft:wall_torch"), 14),
            Map.entry(ContentId.parse("minecraft:end_rod"), 14),
            Map.entry(ContentId.parse("minecraft:soul_lantern"), 10),
            Map.entry(ContentId.parse("minecraft:soul_torch"), 10),
            Map.entry(ContentId.parse("minecraft:soul_wall_torch"), 10))));

    /**
     * The light a cell receives from the luminaires standing in the pattern: the
     * brightest of {@link #LUMINANCE} less one per block of Manhattan distance, or
     * zero when there is none.
     */
    public static int layoutLight(BlockPattern pattern, BlockPos cell) {
        int light = 0;
        for (var block : pattern.blocks().entrySet()) {
            // Blocks not listed in LUMINANCE give no light.
            var luminance = LUMINANCE.get(block.getValue().id());
            if (luminance == null)
                continue;
            var pos = block.getKey();
            // A torch (14) three blocks away along x and two along y gives 14 - 5 = 9, which meets
            // MIN_LIGHT.
            int distance = Math.abs(pos.x() - cell.x())
                    + Math.abs(pos.y() - cell.y())
                    + Math.abs(pos.z() - cell.z());
            // A value below zero never beats the starting zero. Only blocks inside the pattern
            // count, and nothing between a light and the cell blocks it.
            light = Math.max(light, luminance - distance);
        }
        return light;
    }

    /** The age of a wheat state, or {@code -1} for anything else; a missing or
     *  unreadable age reads as {@code 0}. */
    public static int age(BlockState state) {
        if (!state.id().equals(WHEAT))
            return -1;

        var age = state.properties().get("age");
        if (age == null)
            return 0;
        try {
            // Any integer passes through unchecked, including values outside 0 to 7. Only exactly
            // RIPE_AGE counts as ripe.
            return Integer.parseInt(age);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean ripe(BlockState state) { return age(state) == RIPE_AGE; }

    /** Whether seed can go in an empty {@code cell} with farmland {@code below} it. */
    public static boolean canPlant(BlockState cell, BlockState below) {
        // The cell must equal AIR exactly, so air carrying properties does not qualify.
        return cell.isAir() && below.id().equals(FARMLAND);
    }
}
