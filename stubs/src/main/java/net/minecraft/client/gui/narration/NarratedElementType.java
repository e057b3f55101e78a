// Stand-in for Minecraft's client: the parts of a narration.
package net.minecraft.client.gui.narration;

/** What a narrated text is. */
public enum NarratedElementType {
    TITLE, POSITION, HINT, USAGE
}
