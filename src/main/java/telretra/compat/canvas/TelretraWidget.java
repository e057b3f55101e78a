/*
 * Widget contract where only bounds, visibility and rendering through a Canvas must be supplied;
 * every other method defaults to declining input, holding no focus and narrating nothing.
 */
package telretra.compat.canvas;

import org.jspecify.annotations.Nullable;

public interface TelretraWidget {
    enum Priority { NONE, HOVERED, FOCUSED }

    Bounds bounds();

    boolean isVisible();

    void render(Canvas canvas, int mouseX, int mouseY, float partialTick);

    default void attach(Host host) {}

    /**
     * The defaults chain: active follows visible, and mouse-over needs active plus the point
     * inside bounds, so a hidden widget never reports the mouse over it.
     */
    default boolean isActive() {
        return isVisible();
    }

    default boolean isFocusable() {
        return false;
    }

    default boolean isMouseOver(double mouseX, double mouseY) {
        return isActive() && bounds().contains(mouseX, mouseY);
    }

    default boolean mouseClicked(MouseInput input) {
        return false;
    }

    default boolean mouseReleased(MouseInput input) {
        return false;
    }

    default boolean mouseDragged(MouseInput input, double dragX, double dragY) {
        return false;
    }

    default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    default boolean keyPressed(KeyInput input) {
        return false;
    }

    default boolean isFocused() {
        return false;
    }

    default void setFocused(boolean focused, @Nullable FocusMove via) {}

    default boolean offerFocus(FocusMove move) {
        // A focusable, active, unfocused widget accepts a move and declines once focused; the
        // default isFocusable of false makes every default widget decline.
        return isFocusable() && isActive() && !isFocused();
    }

    default Priority narrationPriority() {
        return isFocused() ? Priority.FOCUSED : Priority.NONE;
    }

    default void narrate(Narration out) {}
}
