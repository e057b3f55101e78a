// Stand-in for Forge's client: the game's own HUD layers, by id.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/** The vanilla HUD layers others are placed against. */
public enum VanillaGuiOverlay {
    /**
     * Forge lists every vanilla HUD layer; this stub has only one.
     */
    BOSS_EVENT_PROGRESS("boss_event_progress");

    private final ResourceLocation id;

    VanillaGuiOverlay(String path) {
        this.id = new ResourceLocation("minecraft", path);
    }

    public ResourceLocation id() {
        return id;
    }
}
