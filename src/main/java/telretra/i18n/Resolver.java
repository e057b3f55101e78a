package telretra.i18n;

import java.util.Map;
import java.util.Optional;

/**
 * Given a translation key and the arguments substituted into its slots, produces
 * the formatted line — or nothing, if no loaded catalogue carries the key.
 *
 * <p>An {@linkplain Optional#empty() empty} return is the fallback, not an error path.
 */
@FunctionalInterface
public interface Resolver {

	/**
	 * Resolves {@code key} with {@code arguments} as a locale-correct line.
	 *
	 * @param key a key as received (one not admitted by {@link MessageKey#isValid}
	 *            is a miss)
	 * @param arguments the substitution arguments, possibly empty
	 * @return the formatted line, or empty if no loaded catalogue has the key
	 */
	Optional<String> resolve(String key, Map<String, Object> arguments);
}
