// Stand-in for Minecraft's client: something a screen draws.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

/** Drawn each frame. */
public interface Renderable {
    /** Render. */
    void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
