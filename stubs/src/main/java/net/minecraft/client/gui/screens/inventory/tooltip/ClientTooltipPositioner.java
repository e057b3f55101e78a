// Stand-in for Minecraft's client: where a tooltip goes on screen.
package net.minecraft.client.gui.screens.inventory.tooltip;

import org.joml.Vector2ic;

/** Places a tooltip of the given size. */
public interface ClientTooltipPositioner {
    /** Position tooltip: its top-left corner. */
    Vector2ic m_262814_(int screenWidth, int screenHeight, int mouseX, int mouseY, int width, int height);
}
