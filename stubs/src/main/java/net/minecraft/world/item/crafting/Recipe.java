// Stand-in for Minecraft's Recipe: a crafting recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public interface Recipe<C extends Container> {
    ResourceLocation m_6423_();

    ItemStack m_8043_(RegistryAccess registries);

    NonNullList<Ingredient> m_7527_();
}
