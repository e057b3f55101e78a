// Stand-in for Minecraft's ChestMenu: rows of nine slots over a container, above the player's inventory.
package net.minecraft.world.inventory;

import java.util.Objects;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The slots in the game's order: the container's, then the player's main inventory (inventory slots 9-35),
 * then the hotbar (inventory slots 0-8).
 */
public class ChestMenu extends AbstractContainerMenu {
    private static final int PLAYER_SLOTS = 36;
    private final Container container;
    private final Inventory inventory;
    private final int rows;

    public ChestMenu(MenuType<?> type, int id, Inventory inventory, Container container, int rows) {
        super(type, id);
        this.container = container;
        this.inventory = inventory;
        this.rows = rows;
    }

    @Override
    public boolean m_6875_(Player player) {
        return container.m_6542_(player);
    }

    public int rows() {
        return rows;
    }

    /** How many slots the menu shows. */
    public int slotCount() {
        return rows * 9 + PLAYER_SLOTS;
    }

    /** The stack in a slot of the menu. */
    public ItemStack stackAt(int index) {
        return index < rows * 9 ? container.m_8020_(index) : inventory.m_8020_(inventorySlot(index));
    }

    private void setStack(int index, ItemStack stack) {
        if (index < rows * 9) container.m_6836_(index, stack);
        else inventory.m_6836_(inventorySlot(index), stack);
    }

    private int inventorySlot(int index) {
        int slot = index - rows * 9;
        return slot < 27 ? slot + 9 : slot - 27;
    }

    /**
     * A shift-click: the slot's stack moves to the other side, the container's into the player's inventory
     * (from its last slot back), the player's into the container; what does not fit stays. Returns what was
     * in the slot, or the empty stack when nothing moved.
     */
    public ItemStack m_7648_(Player player, int index) {
        ItemStack stack = stackAt(index);
        if (stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack before = stack.m_41777_();
        boolean moved = index < rows * 9
                ? moveTo(stack, rows * 9, slotCount(), true)
                : moveTo(stack, 0, rows * 9, false);
        if (!moved) return ItemStack.f_41583_;
        if (stack.m_41619_()) setStack(index, ItemStack.f_41583_);
        container.m_6596_();
        return before;
    }

    /** Merges the stack into matching stacks in the range, then into empty slots; true if any moved. */
    private boolean moveTo(ItemStack stack, int from, int to, boolean backwards) {
        int count = stack.m_41613_();
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int i = 0; i < to - from && !stack.m_41619_(); i++) {
                int index = backwards ? to - 1 - i : from + i;
                ItemStack there = stackAt(index);
                if (pass == 0 && !there.m_41619_() && there.m_41720_() == stack.m_41720_()
                        && Objects.equals(there.m_41783_(), stack.m_41783_())) {
                    int moved = Math.min(stack.m_41613_(), there.m_41741_() - there.m_41613_());
                    there.m_41769_(moved);
                    stack.m_41774_(moved);
                } else if (pass == 1 && there.m_41619_()) {
                    setStack(index, stack.m_41620_(stack.m_41613_()));
                }
            }
        }
        return stack.m_41613_() != count;
    }
}
