// Stand-in for Minecraft's client: a group of recipes shown together in the recipe book.
package net.minecraft.client.gui.screens.recipebook;

import java.util.List;

import net.minecraft.world.item.crafting.Recipe;

/** Recipes shown together. */
public class RecipeCollection {
    private final List<Recipe<?>> recipes;

    public RecipeCollection(List<Recipe<?>> recipes) {
        this.recipes = List.copyOf(recipes);
    }

    /** Get recipes. */
    public List<Recipe<?>> m_100516_() {
        return recipes;
    }
}
