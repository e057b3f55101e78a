// Stand-in for Minecraft's NumericTag: the common parent of the number tags.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    @Override
    public NumericTag m_6426_() {
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NumericTag tag && tag.getId() == getId() && tag.getAsNumber().equals(getAsNumber());
    }

    @Override
    public int hashCode() {
        return getAsNumber().hashCode();
    }

    @Override
    public String toString() {
        // This gives the bare number, whereas Minecraft's text adds a type suffix, such as 1b, 2s,
        // 3L, 1.5f or 2.5d.
        return getAsNumber().toString();
    }
}
