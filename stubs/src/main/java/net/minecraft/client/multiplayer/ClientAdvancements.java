// Stand-in for Minecraft's client: the advancements the server sent, and the tab shown.
package net.minecraft.client.multiplayer;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementList;
import net.minecraft.client.Minecraft;

/** The client's advancements and the selected tab of the advancements screen. */
public class ClientAdvancements {
    private final Minecraft minecraft;
    private final AdvancementList advancements = new AdvancementList();
    private Advancement selectedTab;

    public ClientAdvancements(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Get advancements. */
    public AdvancementList m_104396_() {
        return advancements;
    }

    /** Set selected tab. */
    public void m_104401_(Advancement tab, boolean tellServer) {
        this.selectedTab = tab;
    }

    public Advancement selectedTab() {
        return selectedTab;
    }
}
