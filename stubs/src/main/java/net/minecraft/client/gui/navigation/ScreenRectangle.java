// Stand-in for Minecraft's client: a rectangle on screen.
package net.minecraft.client.gui.navigation;

/** A rectangle: left, top, width and height. */
public record ScreenRectangle(int left, int top, int width, int height) {
    public static final ScreenRectangle EMPTY = new ScreenRectangle(0, 0, 0, 0);
}
