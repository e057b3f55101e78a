/*
 * Opens a new advancements screen over the client's advancements, then looks up the given root id
 * among them and passes any advancement found back with a true flag.
 */
package telretra.compat.canvas;

import net.minecraft.advancements.Advancement;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.resources.ResourceLocation;

public final class AdvancementTab {
    private AdvancementTab() {}

    public static void open(Minecraft client, ClientAdvancements advancements, ResourceLocation root) {
        client.m_91152_(new AdvancementsScreen(advancements));
        Advancement tab = advancements.m_104396_().m_139337_(root);
        // An unknown id yields null, and the screen stays open with nothing passed on.
        if (tab != null) advancements.m_104401_(tab, true);
    }
}
