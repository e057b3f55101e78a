package telretra.compat.recipe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The player's recipes, laid out on a grid, with their ingredients grouped and counted.
 */
public interface RecipeView {

	List<Recipe> recipes(Minecraft minecraft);

	/** A 3x3 grid; each cell lists the stacks that satisfy it, and is empty when it is unused. */
	record Recipe(ItemStack result, List<List<ItemStack>> cells) {

		/** Lay a shaped recipe out into the grid, from its own top-left corner. */
		public static Recipe shaped(ItemStack result, int width, int height, List<List<ItemStack>> ingredients) {
			// Precondition: ingredients holds at least width * height entries. A 2x1 recipe [a, b]
			// fills cells 0 and 1, and the other seven cells stay empty.
			List<List<ItemStack>> cells = new ArrayList<>();

			for (int y = 0; y < 3; ++y) {
				for (int x = 0; x < 3; ++x) {
					// Cell (x, y) takes ingredient y * width + x; cells beyond the width or height
					// are empty.
					cells.add(x < width && y < height
							? ingredients.get((y * width) + x)
							: List.of());
				}
			}

			return new Recipe(result, List.copyOf(cells));
		}

		/** How many of what this recipe needs, with every acceptable stack folded into one row. */
		public List<Need> needs() {
			Map<List<Item>, Need> needs = new LinkedHashMap<>();

			for (List<ItemStack> cell : this.cells) {
				if (cell.isEmpty()) continue;

				// Cells are grouped by the items they accept, in order, so two cells accepting the
				// same items form one need.
				List<Item> key = cell.stream().map(ItemStack::m_41720_).toList();
				Need seen = needs.get(key);
				// Replacing an existing key keeps its first position in the LinkedHashMap; three
				// matching cells give one Need with count 3.
				needs.put(key, new Need(cell, seen == null ? 1 : seen.count() + 1));
			}

			return List.copyOf(needs.values());
		}

	}

	/** A count of one acceptable set of ingredients. */
	record Need(List<ItemStack> choices, int count) {
	}

}
