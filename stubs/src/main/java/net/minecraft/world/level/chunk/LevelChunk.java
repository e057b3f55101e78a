// Stand-in for Minecraft's LevelChunk: a 16x16 column of a level, read through the level.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
    private final Level level;
    private final int chunkX;
    private final int chunkZ;

    public LevelChunk(Level level, int chunkX, int chunkZ) {
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    /** The block entities in this chunk, by position. */
    public Map<BlockPos, BlockEntity> m_62954_() {
        Map<BlockPos, BlockEntity> found = new LinkedHashMap<>();
        for (BlockEntity entity : level.blockEntities()) {
            BlockPos pos = entity.m_58899_();
            if (pos.m_123341_() >> 4 == chunkX && pos.m_123343_() >> 4 == chunkZ) {
                found.put(pos, entity);
            }
        }
        return found;
    }

    /** The y just above the highest non-air block of the column (local x and z). */
    public int m_5885_(Heightmap.Types type, int x, int z) {
        int worldX = (chunkX << 4) + (x & 15);
        int worldZ = (chunkZ << 4) + (z & 15);
        for (int y = level.m_151558_() - 1; y >= level.m_141937_(); y--) {
            if (!level.m_8055_(new BlockPos(worldX, y, worldZ)).m_60795_()) {
                return y + 1;
            }
        }
        return level.m_141937_();
    }
}
