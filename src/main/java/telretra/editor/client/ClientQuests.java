package telretra.editor.client;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import telretra.common.quest.QuestState;

/** The player's quest state on the client, as last synced by the server. */
public final class ClientQuests {
    private static QuestState current = QuestState.empty();
    private static boolean synced;

    private ClientQuests() {}

    public static Set<String> done() { return current.done(); }
    public static Set<String> codex() { return current.codex(); }

    /** Apply an authoritative sync, returning only the quests that completed
     *  since the last one — the first sync is a snapshot, never an event. */
    static Set<String> set(Collection<String> done, Collection<String> codex) {
        Set<String> before = current.done();
        // Both collections are copied into sorted sets, which removes duplicates. The caller's
        // collections are not kept.
        current = new QuestState(new TreeSet<>(done), new TreeSet<>(codex));
        Set<String> fresh = newlyDone(before, current.done(), synced);
        // This is set only after the delta is computed, so the first sync sees false and yields
        // nothing.
        synced = true;
        return fresh;
    }

    /** What a sync newly completes: empty before the first one, otherwise
     *  the delta. */
    static Set<String> newlyDone(Set<String> before, Set<String> after, boolean synced) {
        // This returns an empty, immutable set, so a first sync never reports completions.
        if (!synced) return Set.of();
        TreeSet<String> fresh = new TreeSet<>(after);
        fresh.removeAll(before);
        return Collections.unmodifiableSet(fresh);
    }

    /** Forgets the state; the next sync is a snapshot again. */
    static void clear() {
        current = QuestState.empty();
        synced = false;
    }
}
