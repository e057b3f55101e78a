// Stand-in for Minecraft's client: a toast, the small notice in the screen's top right corner.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

/** A toast; drawn each frame until it says to hide. */
public interface Toast {
    /** Whether the toast stays. */
    enum Visibility {
        SHOW, HIDE
    }

    /** Draws the toast, shown for the given milliseconds so far; says whether it stays. */
    Visibility m_7172_(GuiGraphics graphics, ToastComponent toasts, long visibleMillis);

    default int width() {
        return 160;
    }

    default int height() {
        return 32;
    }
}
