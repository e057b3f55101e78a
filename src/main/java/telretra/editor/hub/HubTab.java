package telretra.editor.hub;

import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * One page of the Hub.
 */
public enum HubTab {
    STORY,
    SKILLS,
    CODEX,
    STATS,
    QUESTS;

    /** Translation key of the key that opens the Hub. Each tab's jump key is `ui.telretra.hub.key.<tab>`. */
    public static final String OPEN_KEY = "ui.telretra.hub.key.open";
    public static final String KEY_PREFIX = "ui.telretra.hub.key.";
    public static final String TAB_PREFIX = "ui.telretra.hub.tab.";

    public String keyName() {
        // Locale.ROOT keeps keys locale-independent, for example QUESTS gives
        // "ui.telretra.hub.key.quests".
        return KEY_PREFIX + name().toLowerCase(Locale.ROOT);
    }

    public String titleKey() {
        return TAB_PREFIX + name().toLowerCase(Locale.ROOT);
    }

    /** The tabs to show: declared order, story omitted unless it is enabled. */
    public static List<HubTab> shown(final boolean storyEnabled) {
        // Declared order becomes tab bar order.
        return Stream.of(HubTab.values())
                .filter(tab -> storyEnabled || tab != STORY)
                .toList();
    }

    /**
     * The tab to open when the Hub starts fresh, from plain data.
     *
     * <p>A shown requested tab wins, then a shown last tab. Otherwise Quests while the tutorial is not done, then Story if it
     * is shown, else Codex.
     */
    public static HubTab pick(final @Nullable HubTab requested,
                              final @Nullable HubTab last,
                              final List<HubTab> shown,
                              final boolean tutorialDone) {
        // A requested tab that is hidden, such as Story while it is disabled, falls through to the
        // last tab.
        if (requested != null && shown.contains(requested)) {
            return requested;
        }
        if (last != null && shown.contains(last)) {
            return last;
        }
        // QUESTS is always in shown(), so the fallback needs no membership check. CODEX is used
        // only when Story is hidden.
        return !tutorialDone ? QUESTS : shown.contains(STORY) ? STORY : CODEX;
    }
}
