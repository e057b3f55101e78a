/*
 * Writes values into one compound tag by encoding them with codecs through the given DynamicOps.
 * An encoding failure is logged as an error and the key is then left unwritten instead of
 * throwing, so anything already stored at that key stays. Item lists go through the injected
 * ItemIo into a fresh child compound stored under the key.
 */
package telretra.compat.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import telretra.compat.codec.PortableCodecs;

/**
 * Writes named data into one compound tag.
 */
public final class TagOut implements DataOut {
    private static final Logger LOGGER = LoggerFactory.getLogger(TagOut.class);

    private final CompoundTag tag;
    private final DynamicOps<Tag> ops;
    private final ItemIo items;

    public TagOut(CompoundTag tag, DynamicOps<Tag> ops, ItemIo items) {
        this.tag = tag;
        this.ops = ops;
        this.items = items;
    }

    /**
     * Returns null when the codec gave no full result, after logging any message it carried.
     */
    private <T> @Nullable Tag encode(Codec<T> codec, T value, String what) {
        DataResult<Tag> result = codec.encodeStart(ops, value);
        PortableCodecs.message(result).ifPresent(m -> LOGGER.error("Failed to write {}: {}", what, m));
        return result.result().orElse(null);
    }

    public <T> void put(String key, Codec<T> codec, T value) {
        Tag encoded = encode(codec, value, key);
        if (encoded != null) this.tag.m_128365_(key, encoded);
    }

    public <T> void putNullable(String key, Codec<T> codec, @Nullable T value) {
        // A null value writes nothing, so a reader later sees the key as absent.
        if (value != null) put(key, codec, value);
    }

    public <T> void putRoot(MapCodec<T> codec, T value) {
        // Only a compound result is applied, through m_128391_ on this tag; a failed or
        // non-compound encoding changes nothing.
        if (encode(codec.codec(), value, "the root") instanceof CompoundTag fields) {
            this.tag.m_128391_(fields);
        }
    }

    public void putInt(String key, int value) {
        put(key, Codec.INT, value);
    }

    public void putByte(String key, byte value) {
        put(key, Codec.BYTE, value);
    }

    public void putString(String key, String value) {
        put(key, Codec.STRING, value);
    }

    public void putItems(String key, NonNullList<ItemStack> stacks) {
        // The child starts empty on every call and is stored with m_128365_, the same call put
        // uses.
        CompoundTag child = new CompoundTag();
        items.save(child, stacks);
        this.tag.m_128365_(key, child);
    }
}
