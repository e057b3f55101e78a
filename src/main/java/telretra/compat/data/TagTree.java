/*
 * Holds one compound that a single TagOut, returned by every out() call, writes into. Each in()
 * call wraps the result of m_6426_ on that compound in a new TagIn.
 */
package telretra.compat.data;

import com.mojang.serialization.DynamicOps;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Lets many codec objects share one output tree.
 */
public final class TagTree implements DataTree {
    private final CompoundTag tag = new CompoundTag();
    private final DynamicOps<Tag> ops;
    private final ItemIo items;
    private final DataOut out;

    public TagTree(DynamicOps<Tag> ops, ItemIo items) {
        this.ops = ops;
        this.items = items;
        this.out = new TagOut(tag, ops, items);
    }

    @Override
    public DataOut out() {
        return out;
    }

    @Override
    public DataIn in() {
        return new TagIn(tag.m_6426_(), ops, items);
    }
}
