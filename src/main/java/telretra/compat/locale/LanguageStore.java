package telretra.compat.locale;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers each player's language, as the client reported it. Codes are kept in lower case, and
 * only codes of letters, digits and underscores are accepted.
 */
public final class LanguageStore {

	/** The longest language code accepted. */
	public static final int MAX_CODE_LENGTH = 16;

	/**
	 * A concurrent map, so reads and writes from different threads need no lock.
	 */
	private final Map<UUID, String> codes = new ConcurrentHashMap<>();

	/**
	 * Remember the language a player's client reported. Refuses anything that is not a plausible
	 * code.
	 */
	public boolean set(UUID player, String code) {
		// Locale.ROOT keeps lower-casing the same under every default locale, so "EN_US" is always
		// stored as "en_us".
		String normal = code.toLowerCase(Locale.ROOT);
		if (!valid(normal)) return false;

		codes.put(player, normal);
		return true;
	}

	/** The language a player's client reported, or nothing before it has. */
	public Optional<String> get(UUID player) {
		return Optional.ofNullable(codes.get(player));
	}

	/** The player has gone; the next session reports again. */
	public void forget(UUID player) {
		codes.remove(player);
	}

	private static boolean valid(String code) {
		// "" and anything over 16 characters are refused; "en_us" (5) passes.
		if (code.isEmpty() || code.length() > MAX_CODE_LENGTH) return false;

		for (int i = 0; i < code.length(); i++) {
			char c = code.charAt(i);
			boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_';
			if (!ok) return false;
		}

		return true;
	}

}
