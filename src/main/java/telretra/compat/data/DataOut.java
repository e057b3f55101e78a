package telretra.compat.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Writes named codec values into saved data.
 */
public interface DataOut {
    /**
     * Writes one value with an explicit codec.
     */
    <T> void put(String key, Codec<T> codec, T value);

    /**
     * Writes one optional value with an explicit codec.
     */
    <T> void putNullable(String key, Codec<T> codec, @Nullable T value);

    /**
     * Writes a value through its map codec at the current tag.
     */
    <T> void putRoot(MapCodec<T> codec, T value);

    /**
     * Writes an integer.
     */
    void putInt(String key, int value);

    /**
     * Writes a byte.
     */
    void putByte(String key, byte value);

    /**
     * Writes a string.
     */
    void putString(String key, String value);

    /**
     * Writes a caller-owned item list.
     */
    void putItems(String key, NonNullList<ItemStack> stacks);
}
