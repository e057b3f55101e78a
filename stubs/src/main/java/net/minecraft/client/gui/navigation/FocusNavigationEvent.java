// Stand-in for Minecraft's client: a keyboard move of focus.
package net.minecraft.client.gui.navigation;

/** A focus move: Tab (forward or back), an arrow, or the first focus a screen gives. */
public interface FocusNavigationEvent {
    /** The focus a screen gives an element first. */
    record InitialFocus() implements FocusNavigationEvent {
    }

    /** Tab, or Shift+Tab when not forward. */
    record TabNavigation(boolean forward) implements FocusNavigationEvent {
        /** Forward. */
        public boolean f_263782_() {
            return forward;
        }
    }

    /** An arrow key. */
    record ArrowNavigation(ScreenDirection direction) implements FocusNavigationEvent {
        /** Direction. */
        public ScreenDirection f_263812_() {
            return direction;
        }
    }
}
