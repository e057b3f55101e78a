// Stand-in for Minecraft's Items: the vanilla items that place no block and that the mod's content names.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Vanilla items without a block, registered with the vanilla blocks. */
public final class Items {
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item BREAD = register("bread", new Item(new Item.Properties()));

    private Items() {
    }

    private static Item register(String path, Item item) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", path), item);
    }
}
