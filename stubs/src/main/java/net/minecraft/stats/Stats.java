// Stand-in for Minecraft's Stats: the stat types the mod reads.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class Stats {
    public static final StatType<Item> f_12982_ = new StatType<>("used");
    public static final StatType<ResourceLocation> f_12988_ = new StatType<>("custom");

    private Stats() {
    }
}
