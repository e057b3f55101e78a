// Stand-in for Minecraft's SharedConstants: game-wide switches.
package net.minecraft;

public final class SharedConstants {
    /** Whether the game runs from a development environment. */
    public static boolean f_136182_ = false;

    private SharedConstants() {
    }
}
