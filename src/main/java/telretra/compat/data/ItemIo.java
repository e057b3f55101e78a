package telretra.compat.data;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps vanilla container helpers out of this interface.
 */
public interface ItemIo {
    /**
     * Saves a caller-owned item list under one compound key.
     */
    void save(CompoundTag into, NonNullList<ItemStack> items);

    /**
     * Loads a compound key into a caller-owned item list.
     */
    void load(CompoundTag from, NonNullList<ItemStack> into);
}
