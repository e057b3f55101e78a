// Stand-in for Minecraft's LevelResource: well-known places in a world folder.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource f_78180_ = new LevelResource("datapacks");
    public static final LevelResource f_78182_ = new LevelResource(".");
}
