// Stand-in for Minecraft's ShapedRecipe: a crafting grid pattern and its result.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class ShapedRecipe implements Recipe<Container> {
    private final ResourceLocation id;
    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    public ShapedRecipe(ResourceLocation id, int width, int height, NonNullList<Ingredient> ingredients, ItemStack result) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.result = result;
    }

    @Override
    public ResourceLocation m_6423_() {
        return id;
    }

    /**
     * Returns a copy of the result stack, whereas Minecraft's ShapedRecipe hands back its own
     * result stack from this method.
     */
    @Override
    public ItemStack m_8043_(RegistryAccess registries) {
        return result.m_41777_();
    }

    @Override
    public NonNullList<Ingredient> m_7527_() {
        return ingredients;
    }

    public int m_44220_() {
        return width;
    }

    public int m_44221_() {
        return height;
    }
}
