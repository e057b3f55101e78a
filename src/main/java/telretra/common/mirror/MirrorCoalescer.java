package telretra.common.mirror;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bundles a burst of watch events on a file into one settling: a key settles once it has gone {@link
 * #QUIET_TICKS} ticks without being offered again, or {@link #MAX_TICKS} ticks after it was first offered,
 * whichever comes first.
 */
public final class MirrorCoalescer {

    /** The ticks a key must go without being offered before it settles. */
    public static final int QUIET_TICKS = 10;

    /** The ticks after its first offer at which a key settles even while it keeps being offered. */
    public static final int MAX_TICKS = 40;

    /** The number of pending keys at which new keys are collapsed into {@link #ALL}. */
    public static final int MAX_PENDING = 256;

    /** The name new keys are stored under once {@link #MAX_PENDING} keys are pending. */
    public static final String ALL = "*";

    /**
     * One watched file.
     *
     * @param directory the directory holding the file
     * @param name      the file's name within {@code directory}
     */
    public record Key(Path directory, String name) {}

    /** The first and the last tick each pending key was offered at, in the order keys were first offered. */
    private final Map<Key, long[]> pending = new LinkedHashMap<>();

    /**
     * Records that {@code key} was written at tick {@code tick}.
     *
     * <p>A key already pending keeps the tick it was first offered at. A new key offered while {@link
     * #MAX_PENDING} keys are pending is stored as {@link #ALL} in its directory instead.
     *
     * @param key  the file written
     * @param tick the game tick now
     */
    public void offer(Key key, long tick) {
        // A re-offer moves only the last tick. A key offered every tick from 100 still settles at
        // 140.
        long[] ticks = pending.get(key);
        if (ticks != null) { ticks[1] = tick; return; }
        // The overflow key is per directory. Each directory can add one ALL key past the limit, so
        // the map can exceed MAX_PENDING.
        Key stored = pending.size() >= MAX_PENDING ? new Key(key.directory(), ALL) : key;
        // If that directory's ALL key is already pending, it keeps its first tick and takes this
        // one as its last.
        pending.merge(stored, new long[] { tick, tick }, (old, fresh) -> new long[] { old[0], tick });
    }

    /**
     * Removes and returns every key that has been quiet for {@link #QUIET_TICKS} or pending for {@link
     * #MAX_TICKS}.
     *
     * @param tick the game tick now
     *
     * @return the settled keys, in the order they were first offered
     */
    public List<Key> settled(long tick) {
        List<Key> out = new ArrayList<>();
        for (var it = pending.entrySet().iterator(); it.hasNext();) {
            var entry = it.next();
            long[] ticks = entry.getValue();
            // Offered at 100, re-offered at 105: at 114 it has been quiet 9 and pending 14, so it
            // waits. At 115 it has been quiet 10, so it settles.
            if (tick - ticks[1] < QUIET_TICKS && tick - ticks[0] < MAX_TICKS) continue;
            out.add(entry.getKey());
            // Removal goes through the iterator so the loop over the map stays valid.
            it.remove();
        }
        return out;
    }

    /** Whether no key is pending. */
    public boolean isEmpty() { return pending.isEmpty(); }
}
