// Stand-in for Minecraft's client: the advancements screen.
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.advancements.Advancement;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.network.chat.Component;

/** Shows the advancements of the selected tab: the tab's id, then each advancement under it with its title and description. */
public class AdvancementsScreen extends Screen {
    private final ClientAdvancements advancements;

    public AdvancementsScreen(ClientAdvancements advancements) {
        super(Component.m_237115_("gui.advancements"));
        this.advancements = advancements;
    }

    /** The advancement at the top of the advancement's tree: its tab. */
    private Advancement root(Advancement advancement) {
        Advancement parent = advancement.parent() == null ? null : advancements.m_104396_().m_139337_(advancement.parent());
        return parent == null ? advancement : root(parent);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280056_(f_96547_, f_96539_.getString(), 8, 8, 0x404040, false);
        if (advancements.selectedTab() != null) {
            graphics.m_280056_(f_96547_, advancements.selectedTab().m_138327_().toString(), 8, 20, 0x404040, false);
            int y = 32;
            for (Advancement advancement : advancements.m_104396_().all()) {
                if (advancement.title() == null || !root(advancement).equals(advancements.selectedTab())) continue;
                String description = advancement.description() == null ? "" : ": " + advancement.description().getString();
                graphics.m_280056_(f_96547_, advancement.title().getString() + description, 8, y, 0x404040, false);
                y += 10;
            }
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
