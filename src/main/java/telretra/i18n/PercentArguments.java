package telretra.i18n;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The argument names a vanilla key's {@code %}-specifiers declare: {@code %s}
 * takes a position-assigned name ({@code %1} for the first, {@code %2} for the second,
 * and so on), {@code %n$s} an explicit one, {@code %%} nothing.
 *
 * <p>Anything else after a {@code %} — a width, a different conversion, a stray
 * trailing sign — is rejected as a malformed key.
 */
public final class PercentArguments {

	/**
	 * One specifier: optional position, then a conversion letter, the {@code %%}
	 * escape, or the end of input (a stray trailing sign).
	 */
	public static final Pattern SPECIFIER = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

	private PercentArguments() {}

	/**
	 * Lists the argument names {@code pattern} consumes: {@code %1}, {@code %2} and
	 * so on for the position-assigned specifiers, the explicit numbers for
	 * {@code n$} ones, and nothing for {@code %%}.
	 *
	 * @param pattern the vanilla pattern
	 * @return its percent argument names, sorted as strings
	 * @throws CatalogueFormatException on a {@code %} that starts no valid specifier,
	 *         and on an explicit {@code 0$} (vanilla indexes start at {@code 1$})
	 */
	public static SortedSet<String> of(String pattern) {
		// Sorted as strings, so "%10" sorts before "%2". Duplicates collapse: "%1$s %1$s" yields
		// {%1}.
		SortedSet<String> names = new TreeSet<>();
		Matcher specifier = SPECIFIER.matcher(pattern);
		int implicit = 0;
		// Each search resumes at the end of the last specifier, so the second sign of "%%" is
		// never rescanned as a new specifier.
		for (int at = pattern.indexOf('%'); at >= 0; at = pattern.indexOf('%', specifier.end())) {
			// An empty group 2 means only the end-of-input branch matched: a '%' that ends the
			// pattern. "%5" with no '$' fails lookingAt and lands here too.
			if (!specifier.region(at, pattern.length()).lookingAt() || specifier.group(2).isEmpty()) {
				throw new CatalogueFormatException(
					"Stray '%' at index " + at + " in '" + pattern + "': write %% for a percent sign"
				);
			}
			String conversion = specifier.group(2);
			if (conversion.equals("s")) {
				String index = specifier.group(1);
				if (index != null && Integer.parseInt(index) == 0) {
					throw new CatalogueFormatException(
						"Argument index 0 in '" + pattern + "': vanilla indexes start at %1$s"
					);
				}
				// Only bare %s advances the counter, so "%2$s %s" yields {%1, %2} and "%s and %s"
				// yields {%1, %2}.
				int i = index == null ? ++implicit : Integer.parseInt(index);
				names.add("%" + i);
			} else if (!specifier.group().equals("%%")) {
				throw new CatalogueFormatException(
					"Unsupported specifier '" + specifier.group() + "' in '" + pattern
						+ "': vanilla keys take %s, %n$s and %% only"
				);
			}
		}
		return Collections.unmodifiableSortedSet(names);
	}
}
