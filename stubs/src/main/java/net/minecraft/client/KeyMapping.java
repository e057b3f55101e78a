// Stand-in for Minecraft's client: a named key binding.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

/** A binding of a key to an action; presses of the key while no screen is open count as clicks. */
public class KeyMapping {
    private static final Map<Integer, List<KeyMapping>> BY_KEY = new HashMap<>();
    private static final Map<String, KeyMapping> BY_NAME = new HashMap<>();

    private final int key;
    private int clicks;

    public KeyMapping(String name, int key, String category) {
        this.key = key;
        if (key != -1) BY_KEY.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
        BY_NAME.put(name, this);
    }

    /** The mapping with the given name, if one was made. */
    public static KeyMapping byName(String name) {
        return BY_NAME.get(name);
    }

    /** A press of the key reached the game: counts a click on each mapping bound to it. */
    public static void m_90835_(int key) {
        for (KeyMapping mapping : BY_KEY.getOrDefault(key, List.of())) mapping.clicks++;
    }

    /** Takes one pending click; false when there is none. */
    public boolean m_90859_() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    /** Whether the pressed key is this mapping's key. */
    public boolean m_90832_(int keysym, int scancode) {
        return keysym != -1 && keysym == key;
    }

    /** The key's name, as the options screen shows it. */
    public Component m_90863_() {
        // Printable keys have their character as GLFW code.
        return Component.m_237113_(key >= 32 && key <= 96 ? String.valueOf((char) key) : "key " + key);
    }
}
