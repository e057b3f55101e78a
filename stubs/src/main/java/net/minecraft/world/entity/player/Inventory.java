// Stand-in for Minecraft's Inventory: a player's 36 slots (the first nine are the hotbar) and the off hand.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    private static final int MAIN = 36;
    public final Player f_35978_;
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(MAIN, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    /** The hotbar slot in hand. */
    public int f_35977_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    public ItemStack m_36056_() {
        return f_35974_.get(f_35977_);
    }

    /** Adds the stack to matching stacks, then to empty slots; true if it all fit. */
    public boolean m_36054_(ItemStack stack) {
        for (int i = 0; i < MAIN && !stack.m_41619_(); i++) {
            ItemStack held = f_35974_.get(i);
            if (!held.m_41619_() && held.m_41720_() == stack.m_41720_() && java.util.Objects.equals(held.m_41783_(), stack.m_41783_())) {
                int moved = Math.min(stack.m_41613_(), held.m_41741_() - held.m_41613_());
                held.m_41769_(moved);
                stack.m_41774_(moved);
            }
        }
        for (int i = 0; i < MAIN && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                f_35974_.set(i, stack.m_41777_());
                stack.m_41764_(0);
            }
        }
        return stack.m_41619_();
    }

    /** Adds the stack, dropping what does not fit at the player's feet. */
    public void m_150079_(ItemStack stack) {
        if (!m_36054_(stack) && !f_35978_.m_9236_().m_5776_()) {
            f_35978_.m_9236_().m_7967_(new ItemEntity(f_35978_.m_9236_(), f_35978_.m_20185_(), f_35978_.m_20186_(), f_35978_.m_20189_(), stack));
        }
    }

    @Override
    public int m_6643_() {
        return MAIN + 1;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot < MAIN ? f_35974_.get(slot) : f_35976_.get(0);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot < MAIN) {
            f_35974_.set(slot, stack);
        } else {
            f_35976_.set(0, stack);
        }
    }
}
