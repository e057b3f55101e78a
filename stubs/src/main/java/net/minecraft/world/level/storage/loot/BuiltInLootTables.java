// Stand-in for Minecraft's BuiltInLootTables: the ids of the game's own chest loot tables.
package net.minecraft.world.level.storage.loot;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** The loot tables the game itself ships; the server loads each at start. */
public final class BuiltInLootTables {
    private static final List<String> CHESTS = List.of(
            "abandoned_mineshaft", "ancient_city", "ancient_city_ice_box", "bastion_bridge", "bastion_hoglin_stable",
            "bastion_other", "bastion_treasure", "buried_treasure", "desert_pyramid", "end_city_treasure",
            "igloo_chest", "jungle_temple", "jungle_temple_dispenser", "nether_bridge", "pillager_outpost",
            "ruined_portal", "shipwreck_map", "shipwreck_supply", "shipwreck_treasure", "simple_dungeon",
            "spawn_bonus_chest", "stronghold_corridor", "stronghold_crossing", "stronghold_library",
            "underwater_ruin_big", "underwater_ruin_small", "woodland_mansion",
            "village/village_armorer", "village/village_butcher", "village/village_cartographer",
            "village/village_desert_house", "village/village_fisher", "village/village_fletcher",
            "village/village_mason", "village/village_plains_house", "village/village_savanna_house",
            "village/village_shepherd", "village/village_snowy_house", "village/village_taiga_house",
            "village/village_tannery", "village/village_temple", "village/village_toolsmith",
            "village/village_weaponsmith");

    private BuiltInLootTables() {
    }

    /** Every built-in table's id. */
    public static Set<ResourceLocation> all() {
        // Only chest tables are listed, in a new mutable set on each call; the game's set also
        // holds entity, gameplay and other tables and cannot be changed.
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        for (String chest : CHESTS) ids.add(new ResourceLocation("minecraft", "chests/" + chest));
        return ids;
    }
}
