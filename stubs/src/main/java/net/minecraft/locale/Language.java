// Stand-in for Minecraft's Language: the current language's translations, key to text.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Language {
    /** The game's own strings the mod's screens use; the mods' translations come on top. */
    private static final Map<String, String> GAME = Map.of(
            "options.generic_value", "%s: %s", "options.on", "ON", "options.off", "OFF",
            "block.minecraft.torch", "Torch", "item.minecraft.coal", "Coal", "item.minecraft.bread", "Bread");

    private static Language instance = new Language(Map.of());
    private final Map<String, String> translations;

    public Language(Map<String, String> translations) {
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
