// Stand-in for Minecraft's client: the player's options.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

/** The options the code reads, and the key mappings. */
public class Options {
    /** The HUD is hidden (F1). */
    public boolean f_92062_;
    /** The debug screen is shown (F3). */
    public boolean f_92063_;
    /** The language code. */
    public String f_92075_ = "en_us";
    /** The inventory key. */
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    /** Every key mapping, the mods' included. */
    public final List<KeyMapping> keyMappings = new ArrayList<>(List.of(f_92092_));
    private final OptionInstance<Boolean> highContrast = new OptionInstance<>(false);
    private boolean backgroundForChatOnly = true;
    private double textBackgroundOpacity = 0.5;

    /** The high-contrast option. */
    public OptionInstance<Boolean> m_274330_() {
        return highContrast;
    }

    /** The text background opacity, or the given default while the background is for chat only. */
    public float m_92141_(float fallback) {
        return backgroundForChatOnly ? fallback : (float) textBackgroundOpacity;
    }
}
