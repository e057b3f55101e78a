// Stand-in for Minecraft's RandomizableContainerBlockEntity: a container that world generation fills from a loot table.
package net.minecraft.world.level.block.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** Holds a loot table id and seed until the first player opens it; then the table's roll fills it, once. */
public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    private @Nullable ResourceLocation lootTable;
    private long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state, size);
    }

    /** World generation names the loot table that fills this container when first opened. */
    public void setLootTable(ResourceLocation table, long seed) {
        this.lootTable = table;
        this.lootTableSeed = seed;
    }

    /** Fills the container from its loot table, if it still has one: the roll's stacks go into its first free slots. */
    public void unpackLootTable(@Nullable Player player) {
        MinecraftServer server = f_58857_ == null ? null : f_58857_.m_7654_();
        if (lootTable == null || server == null) return;
        List<ItemStack> items = server.lootTable(lootTable).getRandomItems(RandomSource.m_216335_(lootTableSeed));
        lootTable = null;
        int slot = 0;
        for (ItemStack stack : items) {
            while (slot < m_6643_() && !m_8020_(slot).m_41619_()) slot++;
            if (slot == m_6643_()) break;
            m_6836_(slot, stack);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128441_("LootTable")) {
            lootTable = new ResourceLocation(tag.getString("LootTable"));
            lootTableSeed = Long.parseLong(tag.getString("LootTableSeed"));
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (lootTable != null) {
            tag.putString("LootTable", lootTable.toString());
            tag.putString("LootTableSeed", Long.toString(lootTableSeed));
        }
    }
}
