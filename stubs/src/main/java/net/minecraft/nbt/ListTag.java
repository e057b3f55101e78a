// Stand-in for Minecraft's ListTag: a list of tags of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();

    @Override
    public Tag get(int index) {
        return items.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return items.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        // Any tag type is accepted here; Minecraft's ListTag throws UnsupportedOperationException
        // for a type other than the list's.
        items.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return items.remove(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    public float m_128775_(int index) {
        // Any numeric tag counts here, unlike Minecraft's getFloat, which reads only a FloatTag.
        return index < items.size() && items.get(index) instanceof NumericTag number ? number.getAsNumber().floatValue() : 0.0F;
    }

    public CompoundTag getCompound(int index) {
        return index < items.size() && items.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    /** The type id of the elements. */
    public byte getElementType() {
        return items.isEmpty() ? TAG_END : items.get(0).getId();
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag tag : items) {
            copy.add(tag.m_6426_());
        }
        return copy;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(getElementType());
        out.writeInt(items.size());
        for (Tag tag : items) {
            tag.write(out);
        }
    }
}
