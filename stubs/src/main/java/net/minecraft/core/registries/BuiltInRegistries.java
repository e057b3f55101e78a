// Stand-in for Minecraft's BuiltInRegistries: the static registries, as simple maps.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Block> f_256975_ = new DefaultedRegistry<>("air");
    public static final DefaultedRegistry<Item> f_257033_ = new DefaultedRegistry<>("air");
    public static final DefaultedRegistry<EntityType<?>> f_256780_ = new DefaultedRegistry<>("pig");
    /** Block entity types. */
    public static final DefaultedRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new DefaultedRegistry<>("chest");
    /** Custom stats, by the ids they count. */
    public static final DefaultedRegistry<ResourceLocation> CUSTOM_STAT = new DefaultedRegistry<>("jump");

    static {
        // The vanilla entries are registered as soon as any registry is read.
        for (Class<?> owner : new Class<?>[] {Blocks.class, Items.class, EntityType.class}) {
            try {
                Class.forName(owner.getName(), true, owner.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private BuiltInRegistries() {
    }
}
