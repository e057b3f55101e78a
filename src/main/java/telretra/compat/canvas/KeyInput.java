package telretra.compat.canvas;

import org.lwjgl.glfw.GLFW;

/**
 * A key press: the GLFW key and scancode, the modifiers held, and the modifier that makes a
 * shortcut on this system (Control, or Command on macOS).
 */
public record KeyInput(int key, int scancode, int modifiers, int shortcutMask) {
    public boolean hasShiftDown() {
        return (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
    }

    public boolean hasControlDown() {
        return (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
    }

    public boolean hasShortcutDown() {
        return (modifiers & shortcutMask) != 0;
    }

    public boolean isUp() {
        return key == GLFW.GLFW_KEY_UP;
    }

    public boolean isDown() {
        return key == GLFW.GLFW_KEY_DOWN;
    }

    public boolean isLeft() {
        return key == GLFW.GLFW_KEY_LEFT;
    }

    public boolean isRight() {
        return key == GLFW.GLFW_KEY_RIGHT;
    }

    /** Enter, keypad Enter or Space: the keys that press a focused button. */
    public boolean isSelection() {
        return key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_SPACE;
    }

    /** Tab, which moves focus (backwards with Shift). */
    public boolean isCycleFocus() {
        return key == GLFW.GLFW_KEY_TAB;
    }

    /** The digit of a number-row or keypad key, or -1 for any other key. */
    public int digit() {
        if (key >= GLFW.GLFW_KEY_0 && key <= GLFW.GLFW_KEY_9) return key - GLFW.GLFW_KEY_0;
        if (key >= GLFW.GLFW_KEY_KP_0 && key <= GLFW.GLFW_KEY_KP_9) return key - GLFW.GLFW_KEY_KP_0;
        return -1;
    }
}
