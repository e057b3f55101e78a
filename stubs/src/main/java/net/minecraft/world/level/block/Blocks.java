// Stand-in for Minecraft's Blocks: the vanilla blocks the mod and its packs use.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

/**
 * Registers a fixed set of blocks in the block registry, and a block item for each one except air
 * and wheat.
 */
public final class Blocks {
    public static final Block f_50016_ = register("air", new Block(Properties.m_284310_().air()));
    public static final Block f_50069_ = register("stone", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block DIRT = register("dirt", new Block(Properties.m_284310_().m_60913_(0.5F, 0.5F)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.m_284310_().m_60913_(0.6F, 0.6F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.m_284310_().m_60913_(2.0F, 6.0F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.m_284310_().m_60913_(2.0F, 3.0F)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.m_284310_().m_60913_(-1.0F, 3600000.0F)));
    public static final Block f_50058_ = register("glass", new Block(Properties.m_284310_().m_60913_(0.3F, 0.3F)));
    public static final Block f_50183_ = register("iron_bars", new Block(Properties.m_284310_().m_60913_(5.0F, 6.0F)));
    public static final Block f_50093_ = register("farmland", new Block(Properties.m_284310_().m_60913_(0.6F, 0.6F)));
    public static final Block f_50618_ = register("glowstone", new Block(Properties.m_284310_().m_60913_(0.3F, 0.3F)));
    public static final Block WHEAT = register("wheat", new CropBlock(Properties.m_284310_().noCollission()));
    /**
     * Chest and barrel share ContainerBlock here and the torch is a plain Block, whereas Minecraft
     * gives each of them its own class.
     */
    public static final Block CHEST = register("chest", new ContainerBlock(Properties.m_284310_().m_60913_(2.5F, 2.5F), ChestBlockEntity::new));
    public static final Block TORCH = register("torch", new Block(Properties.m_284310_().noCollission()));
    public static final Block COAL_ORE = register("coal_ore", new Block(Properties.m_284310_().m_60913_(3.0F, 3.0F)));
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(Properties.m_284310_().m_60913_(2.0F, 6.0F)));
    public static final Block BARREL = register("barrel", new ContainerBlock(Properties.m_284310_().m_60913_(2.5F, 2.5F), BarrelBlockEntity::new));

    private Blocks() {
    }

    /** Loads the vanilla blocks and their items. */
    public static void bootstrap() {
    }

    private static Block register(String path, Block block) {
        ResourceLocation id = new ResourceLocation("minecraft", path);
        BuiltInRegistries.f_256975_.register(id, block);
        // Air has no item; the wheat block's item is its seeds (see Items).
        if (!path.equals("air") && !path.equals("wheat")) {
            BuiltInRegistries.f_257033_.register(id, new BlockItem(block, new Item.Properties()));
        }
        return block;
    }
}
