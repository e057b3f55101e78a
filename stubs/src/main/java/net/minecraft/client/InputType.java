// Stand-in for Minecraft's client: how the player last gave input.
package net.minecraft.client;

/** The kind of the last input: the keyboard moves focus, the mouse points. */
public enum InputType {
    NONE, MOUSE, KEYBOARD_ARROW, KEYBOARD_TAB;

    /** Whether the last input came from the keyboard. */
    public boolean m_264505_() {
        return this == KEYBOARD_ARROW || this == KEYBOARD_TAB;
    }
}
