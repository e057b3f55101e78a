package telretra.editor.client;

import telretra.common.progression.ProgressSyncData;
import telretra.editor.codex.CodeSamples;

/** The player's own progress, as last synced; also passes the enabled blocks
 *  and the starting level on to {@link CodeSamples}. */
public final class ClientProgress {
    private static ProgressSyncData current = ProgressSyncData.empty();

    private ClientProgress() {}

    public static ProgressSyncData current() { return current; }

    /**
     * Both set and clear push to CodeSamples, so it always matches current.
     */
    static void set(ProgressSyncData data) {
        current = data;
        CodeSamples.setAvailable(data.blocksEnabled());
        CodeSamples.setStartingLevel(data.startingLevel());
    }

    static void clear() {
        current = ProgressSyncData.empty();
        CodeSamples.setAvailable(current.blocksEnabled());
        CodeSamples.setStartingLevel(current.startingLevel());
    }
}
