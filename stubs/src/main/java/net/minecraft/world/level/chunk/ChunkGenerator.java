// Stand-in for Minecraft's ChunkGenerator: nothing is generated; only the spawn height is known.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public class ChunkGenerator {
    public int m_142051_(Level level) {
        return 64;
    }
}
