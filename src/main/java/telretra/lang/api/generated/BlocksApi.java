/*
 * Defines the fixed table of block constants, each pairing a surface name and an integer value
 * with a block id, the item it drops and a mining time in ticks, and gathers them in CONSTANTS.
 * The values run from 0 to 31 without gaps and match each constant's position in CONSTANTS, so
 * CONSTANTS.get(v) is the constant with value v. A digTicks of -1 marks a block that cannot be
 * mined, since ApiConstantInfo.diggable needs a positive time.
 */
package telretra.lang.api.generated;

import java.util.List;

import telretra.lang.api.ApiConstantInfo;

/**
 * The block constants. */
public final class BlocksApi {
    /**
     * Value 0 has a block id but no item, and its -1 mining time makes diggable false.
     */
    public static final ApiConstantInfo BLOCK_AIR = new ApiConstantInfo("BLOCK_AIR", 0, "minecraft:air", null, -1);
    /**
     * This is the only constant with no block id, yet it is diggable, taking 10 ticks and dropping
     * no item.
     */
    public static final ApiConstantInfo BLOCK_UNKNOWN = new ApiConstantInfo("BLOCK_UNKNOWN", 1, null, null, 10);
    /**
     * The dropped item can differ from the block itself: mining stone for 30 ticks yields
     * cobblestone.
     */
    public static final ApiConstantInfo BLOCK_STONE = new ApiConstantInfo("BLOCK_STONE", 2, "minecraft:stone", "minecraft:cobblestone", 30);
    public static final ApiConstantInfo BLOCK_DIRT = new ApiConstantInfo("BLOCK_DIRT", 3, "minecraft:dirt", "minecraft:dirt", 10);
    public static final ApiConstantInfo BLOCK_GRASS_BLOCK = new ApiConstantInfo("BLOCK_GRASS_BLOCK", 4, "minecraft:grass_block", "minecraft:dirt", 12);
    public static final ApiConstantInfo BLOCK_COBBLESTONE = new ApiConstantInfo("BLOCK_COBBLESTONE", 5, "minecraft:cobblestone", "minecraft:cobblestone", 40);
    public static final ApiConstantInfo BLOCK_OAK_PLANKS = new ApiConstantInfo("BLOCK_OAK_PLANKS", 6, "minecraft:oak_planks", "minecraft:oak_planks", 40);
    /**
     * A diggable block may still have no item: glass is mined in 6 ticks and has a null item.
     */
    public static final ApiConstantInfo BLOCK_GLASS = new ApiConstantInfo("BLOCK_GLASS", 7, "minecraft:glass", null, 6);
    public static final ApiConstantInfo BLOCK_GLOWSTONE = new ApiConstantInfo("BLOCK_GLOWSTONE", 8, "minecraft:glowstone", "minecraft:glowstone_dust", 6);
    public static final ApiConstantInfo BLOCK_SAND = new ApiConstantInfo("BLOCK_SAND", 9, "minecraft:sand", "minecraft:sand", 10);
    public static final ApiConstantInfo BLOCK_GRAVEL = new ApiConstantInfo("BLOCK_GRAVEL", 10, "minecraft:gravel", "minecraft:gravel", 12);
    public static final ApiConstantInfo BLOCK_COAL_ORE = new ApiConstantInfo("BLOCK_COAL_ORE", 11, "minecraft:coal_ore", "minecraft:coal", 60);
    public static final ApiConstantInfo BLOCK_IRON_ORE = new ApiConstantInfo("BLOCK_IRON_ORE", 12, "minecraft:iron_ore", "minecraft:raw_iron", 60);
    /**
     * Lava, water and bedrock share -1, so diggable is false for all three and none has an item.
     */
    public static final ApiConstantInfo BLOCK_LAVA = new ApiConstantInfo("BLOCK_LAVA", 13, "minecraft:lava", null, -1);
    public static final ApiConstantInfo BLOCK_WATER = new ApiConstantInfo("BLOCK_WATER", 14, "minecraft:water", null, -1);
    public static final ApiConstantInfo BLOCK_BEDROCK = new ApiConstantInfo("BLOCK_BEDROCK", 15, "minecraft:bedrock", null, -1);
    public static final ApiConstantInfo BLOCK_FARMLAND = new ApiConstantInfo("BLOCK_FARMLAND", 16, "minecraft:farmland", "minecraft:dirt", 12);
    /**
     * One tick is the smallest mining time that still counts as diggable; wheat and torch both use
     * it.
     */
    public static final ApiConstantInfo BLOCK_WHEAT = new ApiConstantInfo("BLOCK_WHEAT", 17, "minecraft:wheat", "minecraft:wheat", 1);
    public static final ApiConstantInfo BLOCK_OAK_LOG = new ApiConstantInfo("BLOCK_OAK_LOG", 18, "minecraft:oak_log", "minecraft:oak_log", 40);
    public static final ApiConstantInfo BLOCK_BIRCH_LOG = new ApiConstantInfo("BLOCK_BIRCH_LOG", 19, "minecraft:birch_log", "minecraft:birch_log", 40);
    public static final ApiConstantInfo BLOCK_SPRUCE_LOG = new ApiConstantInfo("BLOCK_SPRUCE_LOG", 20, "minecraft:spruce_log", "minecraft:spruce_log", 40);
    /**
     * Leaves can be mined in 4 ticks but, like glass, have no item.
     */
    public static final ApiConstantInfo BLOCK_OAK_LEAVES = new ApiConstantInfo("BLOCK_OAK_LEAVES", 21, "minecraft:oak_leaves", null, 4);
    public static final ApiConstantInfo BLOCK_DEEPSLATE = new ApiConstantInfo("BLOCK_DEEPSLATE", 22, "minecraft:deepslate", "minecraft:cobbled_deepslate", 60);
    public static final ApiConstantInfo BLOCK_COPPER_ORE = new ApiConstantInfo("BLOCK_COPPER_ORE", 23, "minecraft:copper_ore", "minecraft:raw_copper", 60);
    public static final ApiConstantInfo BLOCK_GOLD_ORE = new ApiConstantInfo("BLOCK_GOLD_ORE", 24, "minecraft:gold_ore", "minecraft:raw_gold", 60);
    public static final ApiConstantInfo BLOCK_REDSTONE_ORE = new ApiConstantInfo("BLOCK_REDSTONE_ORE", 25, "minecraft:redstone_ore", "minecraft:redstone", 60);
    public static final ApiConstantInfo BLOCK_DIAMOND_ORE = new ApiConstantInfo("BLOCK_DIAMOND_ORE", 26, "minecraft:diamond_ore", "minecraft:diamond", 60);
    /**
     * The deepslate ore variants take 90 ticks, against 60 for the plain ores, and drop the same
     * items as those ores.
     */
    public static final ApiConstantInfo BLOCK_DEEPSLATE_IRON_ORE = new ApiConstantInfo("BLOCK_DEEPSLATE_IRON_ORE", 27, "minecraft:deepslate_iron_ore", "minecraft:raw_iron", 90);
    public static final ApiConstantInfo BLOCK_DEEPSLATE_DIAMOND_ORE = new ApiConstantInfo("BLOCK_DEEPSLATE_DIAMOND_ORE", 28, "minecraft:deepslate_diamond_ore", "minecraft:diamond", 90);
    /**
     * The chest has a block id but is not diggable and has no item.
     */
    public static final ApiConstantInfo BLOCK_CHEST = new ApiConstantInfo("BLOCK_CHEST", 29, "minecraft:chest", null, -1);
    public static final ApiConstantInfo BLOCK_CRAFTING_TABLE = new ApiConstantInfo("BLOCK_CRAFTING_TABLE", 30, "minecraft:crafting_table", "minecraft:crafting_table", 50);
    public static final ApiConstantInfo BLOCK_TORCH = new ApiConstantInfo("BLOCK_TORCH", 31, "minecraft:torch", "minecraft:torch", 1);

    /** All block constants, in value order. */
    public static final List<ApiConstantInfo> CONSTANTS =
            List.of(BLOCK_AIR, BLOCK_UNKNOWN, BLOCK_STONE, BLOCK_DIRT, BLOCK_GRASS_BLOCK, BLOCK_COBBLESTONE, BLOCK_OAK_PLANKS, BLOCK_GLASS, BLOCK_GLOWSTONE, BLOCK_SAND, BLOCK_GRAVEL, BLOCK_COAL_ORE, BLOCK_IRON_ORE, BLOCK_LAVA, BLOCK_WATER, BLOCK_BEDROCK, BLOCK_FARMLAND, BLOCK_WHEAT, BLOCK_OAK_LOG, BLOCK_BIRCH_LOG, BLOCK_SPRUCE_LOG, BLOCK_OAK_LEAVES, BLOCK_DEEPSLATE, BLOCK_COPPER_ORE, BLOCK_GOLD_ORE, BLOCK_REDSTONE_ORE, BLOCK_DIAMOND_ORE, BLOCK_DEEPSLATE_IRON_ORE, BLOCK_DEEPSLATE_DIAMOND_ORE, BLOCK_CHEST, BLOCK_CRAFTING_TABLE, BLOCK_TORCH);

    /**
     * The private constructor leaves only the static constants and the list.
     */
    private BlocksApi() {}
}
