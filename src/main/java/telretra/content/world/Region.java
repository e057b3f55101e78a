package telretra.content.world;

import java.util.ArrayList;
import java.util.List;

/**
 * An axis-aligned box of blocks, both corners included.
 *
 * @param min the lowest corner
 * @param max the highest corner, no lower than {@code min} on any axis
 */
public record Region(BlockPos min, BlockPos max) {

    public Region {
        if (min.x() > max.x() || min.y() > max.y() || min.z() > max.z())
            throw new IllegalArgumentException("Region min " + min + " exceeds max " + max);
    }

    /** The box of the given size with its low corner at the origin. */
    public static Region ofSize(int sizeX, int sizeY, int sizeZ) {
        if (sizeX <= 0 || sizeY <= 0 || sizeZ <= 0)
            throw new IllegalArgumentException("Region size must be positive, got " + sizeX + "x" + sizeY + "x" + sizeZ);
        return new Region(BlockPos.ORIGIN, new BlockPos(sizeX - 1, sizeY - 1, sizeZ - 1));
    }

    public boolean contains(BlockPos pos) {
        return pos.x() >= min.x() && pos.x() <= max.x()
                && pos.y() >= min.y() && pos.y() <= max.y()
                && pos.z() >= min.z() && pos.z() <= max.z();
    }

    /** This box moved by {@code offset}. */
    public Region translate(BlockPos offset) {
        return new Region(min.plus(offset), max.plus(offset));
    }

    public int sizeX() {
        return max.x() - min.x() + 1;
    }

    public int sizeY() {
        return max.y() - min.y() + 1;
    }

    public int sizeZ() {
        return max.z() - min.z() + 1;
    }

    /** Every position of the box, in {@link BlockPos} order. */
    public List<BlockPos> positions() {
        List<BlockPos> positions = new ArrayList<>(sizeX() * sizeY() * sizeZ());
        for (int y = min.y(); y <= max.y(); y++)
            for (int z = min.z(); z <= max.z(); z++)
                for (int x = min.x(); x <= max.x(); x++)
                    positions.add(new BlockPos(x, y, z));
        return positions;
    }
}
