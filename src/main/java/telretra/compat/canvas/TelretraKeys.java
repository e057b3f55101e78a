/*
 * Builds and checks KeyMappings: every mapping made here shares one category key, a match compares
 * both key code and scancode, and key names come from GLFW's layout lookup.
 */
package telretra.compat.canvas;

import net.minecraft.client.KeyMapping;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public final class TelretraKeys {
    private static final String CATEGORY = "key.category.telretra.telretra";

    private TelretraKeys() {}

    public static boolean matches(KeyMapping mapping, KeyInput input) {
        return mapping.m_90832_(input.key(), input.scancode());
    }

    /** The layout's name for an unbound press, or null for a key with none. */
    public static @Nullable String layoutName(KeyInput input) {
        return GLFW.glfwGetKeyName(input.key(), input.scancode());
    }

    public static KeyMapping mapping(String name, int defaultKey) {
        return new KeyMapping(name, defaultKey, CATEGORY);
    }
}
