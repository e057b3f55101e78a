package telretra.content.world;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * A multi-block schematic. Blocks are relative to a schematic-local origin of
 * {@code (0, 0, 0)} at the minimum corner; the pattern says nothing about where
 * in the world it stands.
 *
 * <p>The block map is sparse and never holds a {@linkplain BlockState#isAir air}
 * entry: every other cell of the size is expected to be empty.
 *
 * @param size the schematic's extent in blocks, every dimension strictly positive
 * @param blocks the placed blocks, never air, and all inside {@code size}
 */
public record BlockPattern(BlockPos size, Map<BlockPos, BlockState> blocks) {

    /**
     * Rejects a size with any dimension of zero or below, since such a pattern would have no
     * cells.
     */
    public BlockPattern(BlockPos size, Map<BlockPos, BlockState> blocks) {
        if (size.x() <= 0 || size.y() <= 0 || size.z() <= 0)
            throw new IllegalArgumentException("Pattern size must be positive, got " + size);

        // Copying into a sorted map fixes the iteration order by position. Later changes to the
        // caller's map do not reach the pattern.
        var copy = new TreeMap<BlockPos, BlockState>();
        var extent = Region.ofSize(size.x(), size.y(), size.z());
        blocks.forEach((pos, state) -> {
            // The bounds check comes before the air check, so even an air entry outside the size
            // throws.
            if (!extent.contains(pos))
                throw new IllegalArgumentException("Block " + pos + " lies outside the size " + size);
            // Air entries are dropped here, which keeps the map sparse as the record requires.
            if (!state.isAir())
                copy.put(pos, state);
        });

        blocks = Collections.unmodifiableMap(copy);
        this.size = size;
        this.blocks = blocks;
    }

    /**
     * Builds a pattern from character {@code layers}, each a list of rows along z,
     * each row a string of one character per x cell. A character the palette does
     * not know, or maps to air, leaves its cell empty. Every layer and row shape is
     * checked against the first.
     *
     * @param palette what each character stands for
     * @param layers the layers, bottom first
     * @throws IllegalArgumentException on empty layers, or layers or rows of
     *     differing size
     */
    public static BlockPattern fromLayers(Map<Character, BlockState> palette, List<List<String>> layers) {
        // Only the first layer and first row are checked for emptiness; every later layer and row
        // is compared against their shape.
        if (layers.isEmpty() || layers.get(0).isEmpty() || layers.get(0).get(0).isEmpty())
            throw new IllegalArgumentException("Layers must not be empty");

        int sizeY = layers.size();
        int sizeZ = layers.get(0).size();
        // Two layers of three rows, each row four characters long, give a size of (4, 2, 3).
        int sizeX = layers.get(0).get(0).length();

        var blocks = new TreeMap<BlockPos, BlockState>();
        for (int y = 0; y < sizeY; y++) {
            var rows = layers.get(y);
            if (rows.size() != sizeZ)
                throw new IllegalArgumentException(
                        "Layer " + y + " has " + rows.size() + " rows, expected " + sizeZ);
            for (int z = 0; z < sizeZ; z++) {
                var row = rows.get(z);
                if (row.length() != sizeX)
                    throw new IllegalArgumentException("Row " + z + " of layer " + y
                            + " has " + row.length() + " columns, expected " + sizeX);
                for (int x = 0; x < sizeX; x++) {
                    char cell = row.charAt(x);
                    var state = palette.get(cell);
                    // A character missing from the palette gives null and is skipped like air.
                    if (state != null && !state.isAir())
                        blocks.put(new BlockPos(x, y, z), state);
                }
            }
        }
        return new BlockPattern(new BlockPos(sizeX, sizeY, sizeZ), blocks);
    }

    /** The cells the pattern covers when anchored at {@code origin}. */
    public Region regionAt(BlockPos origin) {
        return Region.ofSize(size.x(), size.y(), size.z()).translate(origin);
    }

    /** The block a schematic-local cell holds, air for a cell not in the
     *  pattern. */
    public BlockState blockAt(BlockPos pos) {
        var state = blocks.get(pos);
        return state == null ? BlockState.AIR : state;
    }

    /**
     * How many cells of the pattern's extent do not match the world: a cell the
     * pattern fills must hold that block, a cell it leaves empty must hold air.
     * Zero means the structure is complete.
     *
     * @param origin where the schematic sits in the world
     */
    public int mismatches(WorldSnapshot snapshot, BlockPos origin) {
        int mismatches = 0;
        for (var pos : Region.ofSize(size.x(), size.y(), size.z()).positions()) {
            // Empty cells are checked too and must hold air. A 2x2x2 pattern with one block can
            // therefore score anywhere from 0 to 8.
            if (!blockAt(pos).matches(snapshot.blockAt(pos.plus(origin))))
                mismatches++;
        }
        return mismatches;
    }

    /**
     * The pattern blocks the world does not yet hold, keyed by world position —
     * what a builder still has to place.
     *
     * @param origin where the schematic sits in the world
     */
    public NavigableMap<BlockPos, BlockState> missing(WorldSnapshot snapshot, BlockPos origin) {
        var missing = new TreeMap<BlockPos, BlockState>();
        blocks.forEach((relative, state) -> {
            var absolute = relative.plus(origin);
            // Only filled cells are checked. The result can be empty while mismatches is still
            // above zero, when a cell that should be air holds a block.
            if (!state.matches(snapshot.blockAt(absolute)))
                missing.put(absolute, state);
        });
        return missing;
    }
}
