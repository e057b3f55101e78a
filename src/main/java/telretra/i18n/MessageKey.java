package telretra.i18n;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * A translation key: dot-separated segments of letters, digits, {@code _} and
 * {@code -}, such as {@code diag.e0001} or {@code ui.telretra.run}.
 *
 * <p>Keys whose first segment is one of Minecraft's own categories ({@code ui},
 * {@code item}, {@code block}, ...) are {@linkplain #isVanilla() vanilla}: their
 * patterns take {@code %s} specifiers and render through the game's translation,
 * not through ICU.
 *
 * @param value the key as written in a catalogue
 */
public record MessageKey(String value) implements Comparable<MessageKey> {

	private static final Pattern VALID = Pattern.compile("[A-Za-z0-9_-]+(\\.[A-Za-z0-9_-]+)*");

	/** First segments of the keys the game itself translates. */
	private static final Set<String> VANILLA = Set.of(
		"ui", "item", "block", "entity", "itemGroup", "key", "gui", "options", "narration",
		"narrator", "advancements", "container", "death", "subtitles", "stat"
	);

	/**
	 * @param value the key
	 * @throws IllegalArgumentException if {@link #isValid} rejects it
	 */
	public MessageKey {
		if (!isValid(value)) {
			throw new IllegalArgumentException("Invalid message key: '" + value + "'");
		}
	}

	/**
	 * Whether {@code value} is a well-formed key.
	 *
	 * @param value a candidate key
	 * @return true for dot-separated segments of {@code [A-Za-z0-9_-]}
	 */
	public static boolean isValid(String value) {
		return VALID.matcher(value).matches();
	}

	/**
	 * @return whether this key's patterns are vanilla {@code %s} patterns
	 */
	public boolean isVanilla() {
		int dot = this.value.indexOf('.');
		return VANILLA.contains(dot < 0 ? this.value : this.value.substring(0, dot));
	}

	@Override
	public int compareTo(MessageKey other) {
		return this.value.compareTo(other.value);
	}

	@Override
	public String toString() {
		return this.value;
	}
}
