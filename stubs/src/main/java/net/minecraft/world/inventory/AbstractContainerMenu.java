// Stand-in for Minecraft's AbstractContainerMenu: an open container screen on the server.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public final int f_38840_;
    private final @Nullable MenuType<?> type;

    protected AbstractContainerMenu(@Nullable MenuType<?> type, int id) {
        this.type = type;
        this.f_38840_ = id;
    }

    public abstract boolean m_6875_(Player player);

    /** The menu closes. */
    public void m_6877_(Player player) {
    }

    /** Gives the container's items back to the player. */
    protected void m_150411_(Player player, Container container) {
        // Unlike Minecraft, items are never dropped for a dead or disconnected player.
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8016_(i);
            if (!stack.m_41619_()) {
                player.m_150109_().m_150079_(stack);
            }
        }
    }

    /** Sends the slots to the client; nothing is sent here. */
    public void m_150429_() {
    }

    public @Nullable MenuType<?> type() {
        return type;
    }
}
