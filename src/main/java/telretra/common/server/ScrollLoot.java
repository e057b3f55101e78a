package telretra.common.server;

import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/// The loot tables that can hold a Code Scroll, with the chance for each.
final class ScrollLoot {
	/// Chance per table; a table missing from this map drops no scroll.
	private static final Map<String, Float> CHANCES = Map.ofEntries(
			Map.entry("minecraft:chests/spawn_bonus_chest", 1.0F),
			Map.entry("minecraft:chests/buried_treasure", 1.0F),
			Map.entry("minecraft:chests/stronghold_library", 1.0F),
			Map.entry("minecraft:chests/simple_dungeon", 0.6F),
			Map.entry("minecraft:chests/desert_pyramid", 0.6F),
			Map.entry("minecraft:chests/jungle_temple", 0.6F),
			Map.entry("minecraft:chests/village/village_desert_house", 0.4F),
			Map.entry("minecraft:chests/village/village_plains_house", 0.4F),
			Map.entry("minecraft:chests/village/village_taiga_house", 0.4F),
			Map.entry("minecraft:chests/village/village_snowy_house", 0.4F),
			Map.entry("minecraft:chests/village/village_savanna_house", 0.4F),
			Map.entry("minecraft:chests/village/village_cartographer", 0.4F),
			Map.entry("minecraft:chests/village/village_temple", 0.4F),
			Map.entry("minecraft:chests/abandoned_mineshaft", 0.4F),
			Map.entry("minecraft:chests/shipwreck_map", 0.4F),
			Map.entry("minecraft:chests/shipwreck_supply", 0.4F),
			Map.entry("minecraft:chests/shipwreck_treasure", 0.4F),
			Map.entry("minecraft:chests/ruined_portal", 0.3F),
			Map.entry("minecraft:chests/stronghold_corridor", 0.3F),
			Map.entry("minecraft:chests/stronghold_crossing", 0.3F)
	);

	private ScrollLoot() {
	}

	/// The scroll chance for a loot table, `null` when the table is not built-in or has no chance.
	static @Nullable Float chance(String table, boolean vanilla) {
		// Non-vanilla tables never get a scroll, even one whose id string matches a listed key.
		return vanilla ? CHANCES.get(table) : null;
	}

	/// The tables that can hold a scroll.
	static Set<String> ids() {
		// This is the key set of an immutable map, so callers cannot change it.
		return CHANCES.keySet();
	}
}
