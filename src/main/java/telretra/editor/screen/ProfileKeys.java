package telretra.editor.screen;

import java.util.List;

/**
 * The levels the profile screen offers and the translation keys they use.
 */
public final class ProfileKeys {

    private ProfileKeys() {}

    /** The novice level. */
    public static final String NOVICE = "novice";

    /** Every level, Novice first. */
    public static final List<String> LEVELS = List.of(NOVICE, "initiate", "confirmed", "expert");

    /** The translation key of what a locked level shows instead of its choice. */
    public static final String COMING_KEY = "ui.telretra.profile.coming";

    /** How a level names itself: {@code ui.telretra.profile.<level>}. */
    public static String levelKey(String level) {
        // No check is made. Any string, even one not in LEVELS, produces a key.
        return "ui.telretra.profile." + level;
    }
}
