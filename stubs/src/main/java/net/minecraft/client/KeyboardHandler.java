// Stand-in for Minecraft's client: keyboard input and the clipboard.
package net.minecraft.client;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.gui.screens.Screen;

/**
 * Takes key and character input as the window reports it and passes it to the open screen, or to
 * the key mappings when no screen is open; holds the clipboard.
 */
public class KeyboardHandler {
    private final Minecraft minecraft;
    private final Set<Integer> held = new HashSet<>();
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A key event: action 1 press, 2 repeat, 0 release. */
    public void m_90893_(long window, int key, int scancode, int action, int modifiers) {
        if (action == 0) held.remove(key); else held.add(key);
        if (key == 258) minecraft.lastInputType = InputType.KEYBOARD_TAB;
        else if (key >= 262 && key <= 265) minecraft.lastInputType = InputType.KEYBOARD_ARROW;
        Screen screen = minecraft.f_91080_;
        if (screen != null) {
            if (action != 0) screen.m_7933_(key, scancode, modifiers);
            else screen.m_7920_(key, scancode, modifiers);
        } else if (action == 1) {
            KeyMapping.m_90835_(key);
        }
    }

    /** A typed character, after its key event. */
    public void m_90889_(long window, int codePoint, int modifiers) {
        Screen screen = minecraft.f_91080_;
        if (screen == null) return;
        for (char c : Character.toChars(codePoint)) screen.m_5534_(c, modifiers);
    }

    /** Whether the key is held down. */
    public boolean isDown(int key) {
        return held.contains(key);
    }

    /** The clipboard's text. */
    public String m_90876_() {
        return clipboard;
    }

    /** Puts text on the clipboard. */
    public void m_90911_(String text) {
        clipboard = text;
    }
}
