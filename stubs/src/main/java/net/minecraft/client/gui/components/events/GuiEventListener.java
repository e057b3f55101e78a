// Stand-in for Minecraft's client: something on a screen that takes input and focus.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.navigation.ScreenRectangle;

/** Takes mouse, key and character input; each method says whether it used the input. */
public interface GuiEventListener {
    /** Mouse clicked. */
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }

    /** Mouse released. */
    default boolean m_6348_(double mouseX, double mouseY, int button) {
        return false;
    }

    /** Mouse dragged. */
    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    /** Mouse wheel. */
    default boolean m_6050_(double mouseX, double mouseY, double amount) {
        return false;
    }

    /** Key pressed. */
    default boolean m_7933_(int key, int scancode, int modifiers) {
        return false;
    }

    /** Key released. */
    default boolean m_7920_(int key, int scancode, int modifiers) {
        return false;
    }

    /** Character typed. */
    default boolean m_5534_(char codePoint, int modifiers) {
        return false;
    }

    /** Whether the point is over this. */
    default boolean m_5953_(double mouseX, double mouseY) {
        return false;
    }

    /** Where focus goes for the navigation, or null when this takes none. */
    default ComponentPath m_264064_(FocusNavigationEvent event) {
        return null;
    }

    /** Set focused. */
    void m_93692_(boolean focused);

    /** Is focused. */
    boolean m_93696_();

    /** The area. */
    default ScreenRectangle m_264198_() {
        return ScreenRectangle.EMPTY;
    }

    /** Tab order group: lower groups come first. */
    default int m_267579_() {
        return 0;
    }
}
