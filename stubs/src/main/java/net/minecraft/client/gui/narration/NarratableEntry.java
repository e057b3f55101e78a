// Stand-in for Minecraft's client: something on a screen the narrator can describe.
package net.minecraft.client.gui.narration;

import net.minecraft.client.gui.components.events.GuiEventListener;

/** Narrated when hovered or focused. */
public interface NarratableEntry extends GuiEventListener {
    /** How urgently it asks to be narrated. */
    enum NarrationPriority {
        NONE, HOVERED, FOCUSED
    }

    /** Narration priority. */
    NarrationPriority m_142684_();

    /** Is active. */
    default boolean m_142518_() {
        return true;
    }

    /** Update narration. */
    void m_142291_(NarrationElementOutput output);
}
