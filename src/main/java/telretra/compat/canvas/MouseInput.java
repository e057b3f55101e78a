package telretra.compat.canvas;

import org.lwjgl.glfw.GLFW;

/** A mouse button event at a point, with the modifier keys held. */
public record MouseInput(double x, double y, int button, int modifiers) {
    public boolean isLeft() {
        return button == GLFW.GLFW_MOUSE_BUTTON_LEFT;
    }

    public boolean hasShiftDown() {
        return (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
    }

    public boolean hasControlDown() {
        return (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
    }
}
