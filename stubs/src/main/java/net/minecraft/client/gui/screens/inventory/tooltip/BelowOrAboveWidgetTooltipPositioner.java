// Stand-in for Minecraft's client: a tooltip under a focused widget.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.components.AbstractWidget;

import org.joml.Vector2i;
import org.joml.Vector2ic;

/** Below the widget, or above it when it would leave the screen. */
public class BelowOrAboveWidgetTooltipPositioner implements ClientTooltipPositioner {
    private final AbstractWidget widget;

    public BelowOrAboveWidgetTooltipPositioner(AbstractWidget widget) {
        this.widget = widget;
    }

    @Override
    public Vector2ic m_262814_(int screenWidth, int screenHeight, int mouseX, int mouseY, int width, int height) {
        int x = Math.max(4, Math.min(widget.m_252754_(), screenWidth - width - 4));
        int below = widget.m_252907_() + widget.m_93694_() + 3;
        int y = below + height + 3 > screenHeight ? widget.m_252907_() - height - 3 : below;
        return new Vector2i(x, y);
    }
}
