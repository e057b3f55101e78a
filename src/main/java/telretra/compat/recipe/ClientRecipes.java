/*
 * Collects the shaped recipes in the client player's recipe book whose result item has the
 * "telretra" namespace, and lays each out on a 3x3 grid through Recipe.shaped. The list comes back
 * sorted by the result item's integer id in the item registry, and unmodifiable.
 */
package telretra.compat.recipe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.recipebook.RecipeCollection;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;

/** The shaped recipes for this mod's items in the client player's recipe book. */
public final class ClientRecipes implements RecipeView {

	@Override
	public List<Recipe> recipes(Minecraft minecraft) {
		LocalPlayer player = minecraft.f_91074_;
		ClientLevel level = minecraft.f_91073_;
		// Before the player has joined a world there is no book or registry access, so the result
		// is empty rather than null.
		if (player == null || level == null) return List.of();

		ClientRecipeBook book = player.m_108631_();

		Set<ResourceLocation> seen = new HashSet<>();
		List<Recipe> recipes = new ArrayList<>();

		for (RecipeCollection collection : book.m_90639_()) {
			// Only shaped recipes in the book count, each once, and only those making a "telretra" item.
			for (net.minecraft.world.item.crafting.Recipe<?> whole : collection.m_100516_()) {
				if (!(whole instanceof ShapedRecipe shaped) || !book.m_12709_(whole)) continue;
				// A recipe id can turn up in more than one collection; only its first sighting is
				// kept.
				if (!seen.add(whole.m_6423_())) continue;

				// The result is read with the level's registry access, which is why a missing
				// level stops the method early.
				ItemStack result = shaped.m_8043_(level.m_9598_());
				if (result.m_41619_()
						|| !BuiltInRegistries.f_257033_.m_7981_(result.m_41720_()).m_135827_().equals("telretra")) continue;

				List<List<ItemStack>> ingredients = new ArrayList<>();
				for (Ingredient ingredient : shaped.m_7527_()) {
					// Each ingredient becomes the list of stacks that satisfy it, in the row-major
					// order that Recipe.shaped indexes as y * width + x.
					ingredients.add(List.of(ingredient.m_43908_()));
				}

				recipes.add(Recipe.shaped(result, shaped.m_44220_(), shaped.m_44221_(), ingredients));
			}
		}

		// Ordering by registry id makes the result independent of the order of the book's
		// collections.
		recipes.sort(Comparator.comparingInt(r -> BuiltInRegistries.f_257033_.m_7447_(r.result().m_41720_())));
		return List.copyOf(recipes);
	}

}
