// Stand-in for Minecraft's client: the chain of elements that focus moves to.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.events.GuiEventListener;

/** The element that takes focus; applying the path focuses it. */
public interface ComponentPath {
    GuiEventListener component();

    /** Focuses (or unfocuses) every element on the path. */
    void applyFocus(boolean focused);

    /** A path of the one element. */
    static ComponentPath m_264401_(GuiEventListener component) {
        return new Leaf(component);
    }

    /** A single element. */
    record Leaf(GuiEventListener component) implements ComponentPath {
        @Override
        public void applyFocus(boolean focused) {
            component.m_93692_(focused);
        }
    }
}
