// Stand-in for Minecraft's InventoryMenu: the player's own inventory, always open.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu() {
        super(null, 0);
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }
}
