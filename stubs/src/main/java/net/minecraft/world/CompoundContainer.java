// Stand-in for Minecraft's CompoundContainer: two containers seen as one.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/**
 * m_6542_ isn't overridden, so it is always true; the game checks both halves.
 */
public class CompoundContainer implements Container {
    private final Container first;
    private final Container second;

    public CompoundContainer(Container first, Container second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public int m_6643_() {
        return first.m_6643_() + second.m_6643_();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot < first.m_6643_() ? first.m_8020_(slot) : second.m_8020_(slot - first.m_6643_());
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot < first.m_6643_()) {
            first.m_6836_(slot, stack);
        } else {
            second.m_6836_(slot - first.m_6643_(), stack);
        }
    }

    @Override
    public void m_6596_() {
        first.m_6596_();
        second.m_6596_();
    }
}
