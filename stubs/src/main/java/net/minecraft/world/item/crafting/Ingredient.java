// Stand-in for Minecraft's Ingredient: the stacks that fit a recipe slot.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public final class Ingredient {
    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) {
        this.items = items;
    }

    public static Ingredient of(ItemStack... items) {
        // Empty stacks are kept here; Minecraft's Ingredient.of drops them.
        return new Ingredient(items.clone());
    }

    public ItemStack[] m_43908_() {
        return items.clone();
    }
}
