package telretra.i18n;

import java.util.Map;

import com.ibm.icu.text.MessageFormat;

/** Formats an ICU message pattern with named arguments in a locale. */
final class IcuFormatter {

	private IcuFormatter() {}

	/**
	 * Formats {@code pattern} in {@code locale}.
	 *
	 * @param pattern an ICU message pattern
	 * @param locale the locale numbers, plurals and selects follow
	 * @param arguments the named arguments
	 * @return the formatted line
	 * @throws IllegalArgumentException if the pattern is malformed or rejects its arguments
	 */
	static String format(String pattern, TelretraLocale locale, Map<String, ?> arguments) {
		@SuppressWarnings("unchecked")
		Map<String, Object> values = (Map<String, Object>) arguments;
		return new MessageFormat(pattern, locale.toIcu()).format(values);
	}
}
