package telretra.compat.registry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * What has been asked of the mod's registry, written down until it is taken for registering.
 */
public final class Ledger {

	/** What an entry registers. */
	public enum Kind { BLOCK, ITEM, BLOCK_ENTITY, ENTITY, STAT }

	public record Entry (Kind kind, String path, Object value) {
	}

	/**
	 * One or more lower-case letters, digits or underscores; "Stone" and "a/b" are refused.
	 */
	private static final Pattern PATH = Pattern.compile("[a-z0-9_]+");

	private final List<Entry> entries = new ArrayList<>();
	private final Set<String> seen = new HashSet<>();
	private boolean drained;

	/**
	 * Accept a creation.
	 *
	 * @throws IllegalStateException    after the entries have been taken for registering
	 * @throws IllegalArgumentException when the path is not a valid id path, or the kind owns the
	 *                                  path already
	 */
	public void add(Kind kind, String path, Object value) {
		// Checked first, so nothing added late is ever validated or recorded.
		if (this.drained) {
			throw new IllegalStateException("created after registerAll: " + kind + " " + path);
		}

		if (!PATH.matcher(path).matches()) {
			throw new IllegalArgumentException("not an id path: " + path);
		}

		// The key includes the kind, so a block and its item may share a path, but two items may
		// not.
		if (!this.seen.add(kind + ":" + path)) {
			throw new IllegalArgumentException("registered twice: " + kind + " " + path);
		}

		this.entries.add(new Entry(kind, path, value));
	}

	/** Take the entries for registering. Nothing can be added once this has happened. */
	public List<Entry> drain() {
		// A second drain finds nothing left and returns an empty list.
		this.drained = true;

		// Copied before clearing, so the returned list does not change when the ledger is emptied.
		List<Entry> out = List.copyOf(this.entries);
		this.entries.clear();

		return out;
	}

}
