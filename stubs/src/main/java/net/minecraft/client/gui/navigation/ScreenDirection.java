// Stand-in for Minecraft's client: the four directions focus moves in.
package net.minecraft.client.gui.navigation;

/** A direction on screen. */
public enum ScreenDirection {
    UP, DOWN, LEFT, RIGHT
}
