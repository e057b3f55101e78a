// Stand-in for Minecraft's client: a tooltip beside a hovered widget.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.components.AbstractWidget;

import org.joml.Vector2i;
import org.joml.Vector2ic;

/** Right of the pointer, above the widget when there is room, else below it. */
public class MenuTooltipPositioner implements ClientTooltipPositioner {
    private final AbstractWidget widget;

    public MenuTooltipPositioner(AbstractWidget widget) {
        this.widget = widget;
    }

    @Override
    public Vector2ic m_262814_(int screenWidth, int screenHeight, int mouseX, int mouseY, int width, int height) {
        int x = Math.min(mouseX + 3, screenWidth - width - 4);
        int above = widget.m_252907_() - height - 3;
        int y = above >= 4 ? above : widget.m_252907_() + widget.m_93694_() + 3;
        return new Vector2i(Math.max(x, 4), y);
    }
}
