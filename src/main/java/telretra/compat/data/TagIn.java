/*
 * Reads values from one compound tag by decoding each entry with a codec through the given
 * DynamicOps. Missing keys give an empty Optional, and decode failures are logged as warnings and
 * also give empty, so the fallback getters return their fallback instead of throwing. Item lists
 * are loaded by the injected ItemIo, while itemSlots walks the raw Items list itself.
 */
package telretra.compat.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import telretra.compat.codec.PortableCodecs;

/**
 * Reads named data from one compound tag.
 */
public final class TagIn implements DataIn {
    private static final Logger LOGGER = LoggerFactory.getLogger(TagIn.class);
    private static final String ITEMS = "Items";
    private static final String SLOT = "Slot";

    private final CompoundTag tag;
    private final DynamicOps<Tag> ops;
    private final ItemIo items;

    public TagIn(CompoundTag tag, DynamicOps<Tag> ops, ItemIo items) {
        this.tag = tag;
        this.ops = ops;
        this.items = items;
    }

    /**
     * Logs any message the result carries, then returns result(), which holds a value only on full
     * success.
     */
    private <T> Optional<T> decode(Codec<T> codec, Tag value, String what) {
        DataResult<T> result = codec.parse(ops, value);
        PortableCodecs.message(result).ifPresent(m -> LOGGER.warn("Failed to read {}: {}", what, m));
        return result.result();
    }

    public <T> Optional<T> get(String key, Codec<T> codec) {
        Tag value = tag.m_128423_(key);
        return value == null ? Optional.empty() : decode(codec, value, key);
    }

    public boolean has(String key) {
        return tag.m_128441_(key);
    }

    /**
     * Parses the whole tag rather than one key, so the map codec sees every field at this level.
     */
    public <T> Optional<T> getRoot(MapCodec<T> codec) {
        return decode(codec.codec(), tag, "the root");
    }

    public Optional<Integer> getInt(String key) {
        return get(key, Codec.INT);
    }

    public int getInt(String key, int fallback) {
        return getInt(key).orElse(fallback);
    }

    public byte getByte(String key, byte fallback) {
        return get(key, Codec.BYTE).orElse(fallback);
    }

    public Optional<String> getString(String key) {
        return get(key, Codec.STRING);
    }

    public int itemSlots(String key) {
        int slots = 0;
        // The count is one past the highest Slot byte read as unsigned, so slots 0, 3 and 7 give
        // 8. Entries without Slot are skipped, a missing or non-compound key or list gives 0, and
        // an undecodable Slot counts as slot 0.
        if (tag.m_128423_(key) instanceof CompoundTag child && child.m_128423_(ITEMS) instanceof ListTag list) {
            for (Tag entry : list) {
                Tag slot = entry instanceof CompoundTag stack ? stack.m_128423_(SLOT) : null;
                if (slot != null) {
                    slots = Math.max(slots, (decode(Codec.BYTE, slot, SLOT).orElse((byte) 0) & 0xFF) + 1);
                }
            }
        }
        return slots;
    }

    public void getItems(String key, NonNullList<ItemStack> into) {
        // Leaves into untouched when the key is absent or not a compound.
        if (tag.m_128423_(key) instanceof CompoundTag child) {
            items.load(child, into);
        }
    }
}
