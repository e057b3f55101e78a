// Stand-in for Minecraft's client: the player's recipe book as the client knows it.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.screens.recipebook.RecipeCollection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;

/** The recipes the client was sent, and the ones the player has unlocked. */
public class ClientRecipeBook {
    private final Set<ResourceLocation> known = new HashSet<>();
    private List<RecipeCollection> collections = List.of();

    /** Takes the server's recipes, one collection each. */
    public void setupCollections(Iterable<Recipe<?>> recipes) {
        List<RecipeCollection> collections = new ArrayList<>();
        for (Recipe<?> recipe : recipes) collections.add(new RecipeCollection(List.of(recipe)));
        this.collections = List.copyOf(collections);
    }

    /** Unlocks a recipe. */
    public void add(Recipe<?> recipe) {
        known.add(recipe.m_6423_());
    }

    /** Get collections. */
    public List<RecipeCollection> m_90639_() {
        return collections;
    }

    /** Contains: whether the recipe is unlocked. */
    public boolean m_12709_(Recipe<?> recipe) {
        return known.contains(recipe.m_6423_());
    }
}
