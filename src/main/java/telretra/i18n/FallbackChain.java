package telretra.i18n;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The order in which locales are tried for a requested one: the locale itself,
 * its bare language, the other available locales of that language, then US
 * English and bare English.
 */
public final class FallbackChain {

	private FallbackChain() {}

	/**
	 * Resolves the walk for {@code requested} over the {@code available} locales.
	 *
	 * @param requested the preferred locale
	 * @param available the locales that have a catalogue
	 * @return the available locales to try, in order, each once
	 */
	public static List<TelretraLocale> resolve(TelretraLocale requested, Collection<TelretraLocale> available) {
		Set<TelretraLocale> walk = new LinkedHashSet<>();
		walk.add(requested);
		walk.add(requested.baseLanguage());
		for (TelretraLocale locale : new TreeSet<>(available)) {
			if (locale.language().equals(requested.language())) {
				walk.add(locale);
			}
		}
		walk.add(TelretraLocale.EN_US);
		walk.add(TelretraLocale.EN_US.baseLanguage());
		List<TelretraLocale> chain = new ArrayList<>();
		for (TelretraLocale step : walk) {
			if (available.contains(step)) {
				chain.add(step);
			}
		}
		return List.copyOf(chain);
	}
}
