// Stand-in for Minecraft's Language: the current language's translations, key to text.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Language {
    /** The game's own strings the mod's screens use; the mods' translations come on top. */
    private static final Map<String, String> GAME = Map.ofEntries(
            Map.entry("options.generic_value", "%s: %s"), Map.entry("options.on", "ON"), Map.entry("options.off", "OFF"),
            Map.entry("block.minecraft.torch", "Torch"), Map.entry("item.minecraft.coal", "Coal"), Map.entry("item.minecraft.bread", "Bread"),
            Map.entry("chat.type.advancement.task", "%s has made the advancement %s"), Map.entry("gui.advancements", "Advancements"),
            Map.entry("block.minecraft.cobblestone", "Cobblestone"), Map.entry("block.minecraft.dirt", "Dirt"),
            Map.entry("block.minecraft.oak_planks", "Oak Planks"), Map.entry("item.minecraft.glowstone_dust", "Glowstone Dust"),
            Map.entry("item.minecraft.wheat", "Wheat"), Map.entry("container.chest", "Chest"), Map.entry("container.barrel", "Barrel"));

    private static Language instance = new Language(Map.of());
    private final Map<String, String> translations;

    public Language(Map<String, String> translations) {
        // Starts from the fixed game strings above, overridden by the given map; Minecraft fills
        // its table from the language files instead.
        this.translations = new HashMap<>(GAME);
        this.translations.putAll(translations);
    }

    public static Language m_128107_() {
        return instance;
    }

    /** Makes the given language current. */
    public static void inject(Language language) {
        instance = language;
    }

    public String getOrDefault(String key) {
        return translations.getOrDefault(key, key);
    }

    public boolean has(String key) {
        return translations.containsKey(key);
    }

    public FormattedCharSequence m_5536_(FormattedText text) {
        return FormattedCharSequence.of(text);
    }
}
