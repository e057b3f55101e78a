package telretra.content.world;

import java.util.Comparator;

/**
 * An integer block position, in arena or world coordinates. Positions order by
 * y, then z, then x: layer by layer, row by row.
 */
public record BlockPos(int x, int y, int z) implements Comparable<BlockPos> {

    public static final BlockPos ORIGIN = new BlockPos(0, 0, 0);

    private static final Comparator<BlockPos> ORDER = Comparator.comparingInt(BlockPos::y)
            .thenComparingInt(BlockPos::z).thenComparingInt(BlockPos::x);

    /** This position moved by {@code other}, component by component. */
    public BlockPos plus(BlockPos other) {
        return offset(other.x, other.y, other.z);
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return new BlockPos(x + dx, y + dy, z + dz);
    }

    public BlockPos up() {
        return offset(0, 1, 0);
    }

    public BlockPos down() {
        return offset(0, -1, 0);
    }

    /** The neighbour one step along {@code direction}. */
    public BlockPos towards(Direction direction) {
        return offset(direction.deltaX(), 0, direction.deltaZ());
    }

    @Override
    public int compareTo(BlockPos other) {
        return ORDER.compare(this, other);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
