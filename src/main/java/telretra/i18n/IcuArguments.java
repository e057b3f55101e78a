package telretra.i18n;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import com.ibm.icu.text.MessagePattern;

/**
 * The argument names an ICU pattern declares, named ({@code {count}}) or numbered
 * ({@code {0}}).
 */
public final class IcuArguments {

	private IcuArguments() {}

	/**
	 * Lists the arguments {@code pattern} reads.
	 *
	 * @param pattern an ICU message pattern
	 * @return its argument names, sorted
	 * @throws CatalogueFormatException if {@code pattern} is not parseable ICU
	 */
	public static SortedSet<String> of(String pattern) {
		MessagePattern parsed;
		try {
			parsed = new MessagePattern(pattern);
		} catch (IllegalArgumentException | IndexOutOfBoundsException cause) {
			throw new CatalogueFormatException("Invalid ICU pattern: " + cause.getMessage(), cause);
		}
		SortedSet<String> names = new TreeSet<>();
		for (int i = 0; i < parsed.countParts(); i++) {
			MessagePattern.Part part = parsed.getPart(i);
			MessagePattern.Part.Type type = part.getType();
			if (type == MessagePattern.Part.Type.ARG_NAME || type == MessagePattern.Part.Type.ARG_NUMBER) {
				names.add(parsed.getSubstring(part));
			}
		}
		return Collections.unmodifiableSortedSet(names);
	}
}
