package telretra.editor.codex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

import telretra.common.content.MissionOrder;
import telretra.content.ContentId;
import telretra.content.model.CodexEntry;
import telretra.content.model.ContentReference;
import telretra.content.model.Mission;
import telretra.i18n.MessageKey;

/**
 * The codex's table of contents: the entries, each with its unlock state.
 *
 * <p>Unlocked entries come first, then locked ones, each group ordered by id. A locked row names the first mission, in
 * {@link MissionOrder}'s order, that unlocks it.
 */
public final class CodexIndexModel {

    /** The screen's title. */
    public static final String TITLE_KEY = "ui.telretra.codex.title";

    /** A locked entry's cue, naming the mission that opens it. */
    public static final String LOCKED_BY_KEY = "ui.telretra.codex.locked_by";

    /** A locked entry with no mission to name. */
    public static final String LOCKED_KEY = "ui.telretra.codex.locked";

    /** The progress line, reached then out of all. */
    public static final String COUNT_KEY = "ui.telretra.codex.count";

    /** The shipped About entry. */
    public static final ContentId ABOUT_ID = new ContentId("telretra", "about");

    /** Its title, filed under UI text rather than the book. */
    public static final String ABOUT_KEY = "ui.telretra.codex.about";

    private CodexIndexModel() {
    }

    /**
     * One row of the index.
     *
     * @param id         the entry's id
     * @param title      its title, already rendered
     * @param unlocked   whether it is open
     * @param lockedBy   the title of the mission that unlocks it, or {@code null} when open or nothing names one
     */
    public record Row(ContentId id, String title, boolean unlocked, @Nullable String lockedBy) {
    }

    /**
     * Models the index.
     *
     * @param codex     the entries
     * @param missions  the missions, searched in order for the one unlocking a locked entry
     * @param unlocked  whether, per reference, an entry is open
     * @param render    a message key's text
     * @return the rows
     */
    public static List<Row> of(Collection<CodexEntry> codex, Collection<Mission> missions, Predicate<String> unlocked,
            Function<MessageKey, String> render) {
        // Searched in MissionOrder's order rather than the collection's, so the mission named for
        // a locked entry does not depend on how missions were gathered.
        List<Mission> ordered = MissionOrder.of(missions).missions();

        List<Row> rows = new ArrayList<>();
        for (CodexEntry entry : codex) {
            ContentReference ref = new ContentReference(ContentReference.Kind.CODEX, entry.id());
            // The predicate is keyed by the reference's string form, not by the entry id alone.
            boolean open = unlocked.test(ref.toString());
            // Stays null for an open entry, and for a locked one that no mission unlocks; the
            // screen then shows LOCKED_KEY instead.
            String lockedBy = open ? null : ordered.stream()
                    .filter(mission -> mission.unlocks().contains(ref))
                    .findFirst()
                    .map(mission -> render.apply(mission.title()))
                    .orElse(null);
            rows.add(new Row(entry.id(), render.apply(entry.title()), open, lockedBy));
        }

        // false sorts before true, so negating unlocked puts open rows first; ties fall back to id
        // order.
        rows.sort(Comparator.comparing((Row row) -> !row.unlocked()).thenComparing(Row::id));
        // The About entry goes last and is always open.
        rows.add(new Row(ABOUT_ID, render.apply(new MessageKey(ABOUT_KEY)), true, null));

        // About is appended after the sort so it never moves up among the entries. The result is
        // unmodifiable.
        return List.copyOf(rows);
    }

}
