// Stand-in for Minecraft's WorldData: the world's game mode and seed.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.GameType;

public class WorldData {
    private final GameType gameType;
    private final long seed;

    /**
     * Minecraft's WorldData is an interface; this stub is a class.
     */
    public WorldData(GameType gameType, long seed) {
        this.gameType = gameType;
        this.seed = seed;
    }

    public GameType m_5464_() {
        return gameType;
    }

    public long seed() {
        return seed;
    }
}
