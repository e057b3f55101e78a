package telretra.i18n.quality;

import com.ibm.icu.text.MessagePattern;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

import telretra.i18n.CatalogueFormatException;
import telretra.i18n.MessageCatalogue;
import telretra.i18n.MessageKey;
import telretra.i18n.PercentArguments;
import telretra.i18n.TelretraLocale;

/**
 * {@code qps_ploc}: a synthetic catalogue derived wholesale from another — accented
 * Latin letters over the literal text, padding so every line grows 40%, and square
 * brackets at both ends.
 *
 * <p>Literal text is accented and counted for padding, while placeholders pass through
 * untouched (accenting a placeholder would rename an argument); lengths are measured
 * in UTF-16 units.
 */
public final class PseudoTranslation {

	/** The locale pseudo catalogues are written under. */
	public static final TelretraLocale LOCALE = new TelretraLocale("qps_ploc");

	/** How much longer than its literal text every pseudo line is padded. */
	public static final double EXPANSION = 0.4;

	private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
	/**
	 * Entry i replaces letter i of LOWER. Both strings must stay 26 chars long and aligned. 'q'
	 * maps to itself.
	 */
	private static final String LOWER_ACCENTED = "\u00e0\u1e03\u00e7\u1e0b\u00e8\u1e1f\u0121\u1e27\u00ec\u0135\u0137\u0142\u1e41\u00f1\u00f2\u1e57q\u0155\u0161\u0163\u00f9\u1e7d\u0175\u1e8b\u00fd\u017e";
	private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * Same alignment rule, against UPPER.
	 */
	private static final String UPPER_ACCENTED = "\u00c0\u1e02\u00c7\u1e0a\u00c8\u1e1e\u0120\u1e26\u00cc\u0134\u0136\u0141\u1e40\u00d1\u00d2\u1e56Q\u0154\u0160\u0162\u00d9\u1e7c\u0174\u1e8a\u00dd\u017d";

	/** The padding glyph. */
	private static final char PADDING = '~';

	private PseudoTranslation() {}

	/**
	 * Derives the pseudo catalogue of {@code source}: the same keys, patterns passed
	 * through {@link #expand}.
	 *
	 * @param source any loaded catalogue
	 * @return its {@code qps_ploc} counterpart
	 * @throws CatalogueFormatException if a pattern is not parseable ICU
	 */
	public static MessageCatalogue expand(MessageCatalogue source) {
		Map<String, String> patterns = new LinkedHashMap<>();
		// The LinkedHashMap keeps the source catalogue's key order.
		source.patterns().forEach((key, pattern) -> patterns.put(key.value(), expand(pattern)));
		return MessageCatalogue.of(LOCALE, patterns);
	}

	/**
	 * Pseudo-translates one pattern.
	 *
	 * @param pattern an ICU pattern
	 * @return accented, padded, bracketed, its placeholders intact
	 * @throws CatalogueFormatException if {@code pattern} is not parseable ICU
	 */
	public static String expand(String pattern) {
		MessagePattern parsed;
		try {
			// Both exceptions ICU's parser throws on bad syntax become one checked-format failure.
			parsed = new MessagePattern(pattern);
		} catch (IllegalArgumentException | IndexOutOfBoundsException cause) {
			throw new CatalogueFormatException("Invalid ICU pattern: " + cause.getMessage());
		}
		StringBuilder out = new StringBuilder();
		// Accenting applies only to text directly inside a message; text inside an
		// argument's own structure passes through unchanged.
		Deque<Boolean> inMessage = new ArrayDeque<>();
		int literalLength = 0;
		int cursor = 0;
		for (int i = 0; i < parsed.countParts(); i++) {
			MessagePattern.Part part = parsed.getPart(i);
			// The literal text between the previous part and this one.
			String gap = pattern.substring(cursor, part.getIndex());
			if (!inMessage.isEmpty() && inMessage.peek()) {
				out.append(accent(gap));
				// Length is counted before accenting, in UTF-16 units, and includes any
				// %-specifiers inside the run.
				literalLength += gap.length();
			} else {
				out.append(gap);
			}
			switch (part.getType()) {
				case MSG_START -> inMessage.push(true);
				case ARG_START -> inMessage.push(false);
				// Every limit closes the innermost start, restoring the enclosing context.
				case MSG_LIMIT, ARG_LIMIT -> inMessage.pop();
				default -> {
				}
			}
			// The part's own text passes through verbatim.
			out.append(pattern, part.getIndex(), part.getLimit());
			cursor = part.getLimit();
		}
		out.append(pattern.substring(cursor));
		// Rounded up, so any literal text gets some padding. 6 units give ceil(2.4) = 3; no
		// literal text gives 0.
		int padding = (int) Math.ceil(literalLength * EXPANSION);
		// The brackets enclose the padding too. They are not counted in the padding length.
		return "[" + out + String.valueOf(PADDING).repeat(padding) + "]";
	}

	/**
	 * Accents the text of one literal run, passing vanilla's {@code %}-specifiers
	 * (and {@code %%}) through unchanged.
	 */
	private static String accent(String text) {
		StringBuilder out = new StringBuilder(text.length());
		Matcher specifier = PercentArguments.SPECIFIER.matcher(text);
		int at = 0;
		// find() also matches a trailing lone '%' through the end-of-input branch, so it is copied
		// through unaccented.
		while (specifier.find()) {
			accent(out, text, at, specifier.start());
			out.append(specifier.group());
			at = specifier.end();
		}
		accent(out, text, at, text.length());
		return out.toString();
	}

	private static void accent(StringBuilder out, String text, int from, int to) {
		for (int i = from; i < to; i++) {
			char c = text.charAt(i);
			// Only ASCII letters are replaced. Digits, punctuation and letters that are already
			// non-ASCII pass through as they are.
			int lower = LOWER.indexOf(c);
			int upper = UPPER.indexOf(c);
			if (lower >= 0) {
				out.append(LOWER_ACCENTED.charAt(lower));
			} else if (upper >= 0) {
				out.append(UPPER_ACCENTED.charAt(upper));
			} else {
				out.append(c);
			}
		}
	}
}
