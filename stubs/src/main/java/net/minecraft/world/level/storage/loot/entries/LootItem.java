// Stand-in for Minecraft's LootItem: a loot entry that yields one item.
package net.minecraft.world.level.storage.loot.entries;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public record LootItem(Item item) {
    public static LootItem m_79579_(ItemLike item) {
        return new LootItem(item.m_5456_());
    }
}
