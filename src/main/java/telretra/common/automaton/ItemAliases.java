package telretra.common.automaton;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import telretra.content.ContentId;

/**
 * Maps item ids to the ids they are accepted as. One {@code <id> <id>} pair per line in
 * {@value #RESOURCE}; blank lines and lines starting with {@code #} are skipped, and an id
 * without an entry stands for itself.
 */
public final class ItemAliases {

	public static final String RESOURCE = "/data/telretra/item_aliases.txt";

	/**
	 * The table is read once, when the class initialises. A missing resource gives an empty table,
	 * so every id stands for itself. A read failure is thrown from class initialisation.
	 */
	private static final ItemAliases INSTANCE = load();

	private final Map<ContentId, ContentId> aliases;

	private ItemAliases(Map<ContentId, ContentId> aliases) {
		this.aliases = aliases;
	}

	/** Parses an alias table; a malformed line throws. */
	static ItemAliases parse(String text) {
		var aliases = new HashMap<ContentId, ContentId>();
		text.lines().map(String::strip)
				.filter(entry -> !entry.isEmpty() && !entry.startsWith("#"))
				.forEach(entry -> {
					// The line is split at its first space. A line with no second id, or with more
					// than two, throws.
					int space = entry.indexOf(' ');
					String to = space < 0 ? "" : entry.substring(space + 1).strip();
					if (to.isEmpty() || to.indexOf(' ') >= 0) {
						throw new IllegalArgumentException("item alias: expected '<id> <id>', got '" + entry + "'");
					}
					// A repeated source id keeps the last line's target.
					aliases.put(ContentId.parse(entry.substring(0, space)),
							ContentId.parse(to));
				});
		return new ItemAliases(aliases);
	}

	private static ItemAliases load() {
		try (InputStream in = ItemAliases.class.getResourceAsStream(RESOURCE)) {
			return in == null
					? new ItemAliases(Map.of())
					: parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The id that {@code id} is accepted as. */
	public static ContentId level(ContentId id) {
		return INSTANCE.resolve(id);
	}

	ContentId resolve(ContentId id) {
		// Only one lookup is made, so an alias of an alias is not followed.
		return aliases.getOrDefault(id, id);
	}
}
