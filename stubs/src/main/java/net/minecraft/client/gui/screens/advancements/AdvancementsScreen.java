// Stand-in for Minecraft's client: the advancements screen.
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.network.chat.Component;

/** Shows the advancements of the selected tab; here, its title and the tab's id. */
public class AdvancementsScreen extends Screen {
    private final ClientAdvancements advancements;

    public AdvancementsScreen(ClientAdvancements advancements) {
        super(Component.m_237115_("gui.advancements"));
        this.advancements = advancements;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280056_(f_96547_, f_96539_.getString(), 8, 8, 0x404040, false);
        if (advancements.selectedTab() != null) {
            graphics.m_280056_(f_96547_, advancements.selectedTab().m_138327_().toString(), 8, 20, 0x404040, false);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
