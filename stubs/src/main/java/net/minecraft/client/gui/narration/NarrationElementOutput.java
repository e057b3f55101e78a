// Stand-in for Minecraft's client: where an element's narration goes.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Takes the texts of a narration. */
public interface NarrationElementOutput {
    /** Add. */
    void m_169146_(NarratedElementType type, Component text);

    /** Nest. */
    NarrationElementOutput m_142047_();
}
