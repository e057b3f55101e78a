package telretra.compat.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/**
 * Reads named codec values from saved data.
 */
public interface DataIn {
    /**
     * Reads one value with an explicit codec.
     */
    <T> Optional<T> get(String key, Codec<T> codec);

    /**
     * Reports whether a key exists.
     */
    boolean has(String key);

    /**
     * Reads the current tag with a map codec.
     */
    <T> Optional<T> getRoot(MapCodec<T> codec);

    /**
     * Reads an integer.
     */
    Optional<Integer> getInt(String key);

    /**
     * Reads an integer with a fallback.
     */
    int getInt(String key, int fallback);

    /**
     * Reads a byte with a fallback.
     */
    byte getByte(String key, byte fallback);

    /**
     * Reads a string.
     */
    Optional<String> getString(String key);

    /**
     * Reports how many item slots were saved under a key.
     */
    int itemSlots(String key);

    /**
     * Fills a caller-owned item list from a key.
     */
    void getItems(String key, NonNullList<ItemStack> into);
}
