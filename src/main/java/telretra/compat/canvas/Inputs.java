/*
 * Converts raw callback values into KeyInput and MouseInput records.
 */
package telretra.compat.canvas;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

final class Inputs {
    /** The {@code GLFW} super mask. */
    private static final int SUPER = 8;

    private Inputs() {}

    static KeyInput key(int key, int scancode, int modifiers) {
        // Modifiers pass through unchanged; the fourth field is SUPER (8) when the static client
        // flag is set, otherwise GLFW's control bit.
        return new KeyInput(key, scancode, modifiers, Minecraft.f_91002_ ? SUPER : GLFW.GLFW_MOD_CONTROL);
    }

    static MouseInput mouse(double x, double y, int button) {
        // Mouse callbacks carry no modifiers, so the mask is rebuilt from static key-state
        // queries: with the first and third true it is 1 | 4 = 5.
        int modifiers = (Screen.m_96638_() ? GLFW.GLFW_MOD_SHIFT : 0)
            | (Screen.m_96637_() ? GLFW.GLFW_MOD_CONTROL : 0)
            | (Screen.m_96639_() ? GLFW.GLFW_MOD_ALT : 0);
        return new MouseInput(x, y, button, modifiers);
    }
}
