// Stand-in for Minecraft's client (Blaze3D): input keys.
package com.mojang.blaze3d.platform;

/** Keyboard keys by GLFW code. */
public final class InputConstants {
    /** No key: an unbound mapping. */
    public static final Key f_84822_ = new Key(-1);

    private InputConstants() {
    }

    /** A key by its GLFW code. */
    public record Key(int value) {
        /** The GLFW code. */
        public int m_84873_() {
            return value;
        }
    }
}
