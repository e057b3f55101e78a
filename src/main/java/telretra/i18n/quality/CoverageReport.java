package telretra.i18n.quality;

import java.util.Collections;
import java.util.Locale;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import telretra.i18n.CatalogueFormatException;
import telretra.i18n.IcuArguments;
import telretra.i18n.MessageCatalogue;
import telretra.i18n.MessageKey;
import telretra.i18n.PercentArguments;
import telretra.i18n.TelretraLocale;

/**
 * A translation's coverage measured against a reference locale:
 * which reference keys the locale is missing, which the reference never had, and which
 * answer to a key with a different argument set than the reference declares there.
 *
 * @param reference the locale measured against
 * @param locale the locale measured
 * @param referenceSize how many keys the reference holds: the denominator
 * @param missing reference keys the locale has no pattern for
 * @param extra locale keys the reference does not know
 * @param argumentMismatches keys both share whose argument sets differ, by key
 */
public record CoverageReport(
	TelretraLocale reference,
	TelretraLocale locale,
	int referenceSize,
	SortedSet<MessageKey> missing,
	SortedSet<MessageKey> extra,
	SortedMap<MessageKey, CoverageReport.ArgumentMismatch> argumentMismatches
) {

	/** Prefix marking an argument set entry that stands for an unparseable pattern. */
	private static final String INVALID = "<invalid: ";

	/**
	 * What a key's translation declares against the reference's, when they differ.
	 *
	 * @param referenceArguments the reference locale's argument names
	 * @param arguments this locale's argument names
	 */
	public record ArgumentMismatch(SortedSet<String> referenceArguments, SortedSet<String> arguments) {
		/**
		 * Copied and wrapped, so neither the caller's sets nor users of the report can change it
		 * afterwards.
		 */
		public ArgumentMismatch {
			referenceArguments = Collections.unmodifiableSortedSet(new TreeSet<>(referenceArguments));
			arguments = Collections.unmodifiableSortedSet(new TreeSet<>(arguments));
		}
	}

	public CoverageReport {
		// Same copy-and-wrap for the report's collections.
		missing = Collections.unmodifiableSortedSet(new TreeSet<>(missing));
		extra = Collections.unmodifiableSortedSet(new TreeSet<>(extra));
		argumentMismatches = Collections.unmodifiableSortedMap(new TreeMap<>(argumentMismatches));
	}

	/**
	 * Measures {@code locale} against {@code reference}.
	 *
	 * @param reference the reference catalogue
	 * @param locale the catalogue under scrutiny
	 * @return its coverage report
	 */
	public static CoverageReport compare(MessageCatalogue reference, MessageCatalogue locale) {
		// Missing is reference minus locale; extra, just below, is locale minus reference.
		SortedSet<MessageKey> missing = new TreeSet<>(reference.keys());
		missing.removeAll(locale.keys());
		SortedSet<MessageKey> extra = new TreeSet<>(locale.keys());
		extra.removeAll(reference.keys());
		SortedMap<MessageKey, ArgumentMismatch> mismatches = new TreeMap<>();
		// Only keys present in both catalogues are checked for arguments. A key that is only extra
		// or only missing never lands in mismatches.
		for (MessageKey key : reference.keys()) {
			locale.pattern(key).ifPresent(pattern -> {
				// The key comes from reference.keys(), so the reference pattern is expected to
				// exist.
				SortedSet<String> expected = arguments(key, reference.pattern(key).orElseThrow());
				SortedSet<String> actual = arguments(key, pattern);
				// The second test flags a broken reference pattern even when the locale's pattern
				// breaks with an identical message, making the two sets equal.
				if (!expected.equals(actual) || expected.stream().anyMatch(CoverageReport::isInvalid)) {
					mismatches.put(key, new ArgumentMismatch(expected, actual));
				}
			});
		}
		return new CoverageReport(
			reference.locale(), locale.locale(), reference.size(), missing, extra, mismatches
		);
	}

	private static SortedSet<String> arguments(MessageKey key, String pattern) {
		SortedSet<String> names = new TreeSet<>(IcuArguments.of(pattern));
		// Percent specifiers are parsed only for vanilla keys. For other keys a '%' is plain text.
		if (key.isVanilla()) {
			try {
				names.addAll(PercentArguments.of(pattern));
			} catch (CatalogueFormatException cause) {
				// A broken key cannot agree with the reference; make it disagree visibly
				// instead of aborting the scan of every other key.
				names.add(INVALID + cause.getMessage() + ">");
			}
		}
		return names;
	}

	private static boolean isInvalid(String name) {
		return name.startsWith(INVALID);
	}

	/**
	 * @return how many reference keys this locale covers correctly
	 */
	public int covered() {
		// Missing keys are absent from the locale and mismatched keys are present, so the two
		// never overlap. Extra keys do not reduce coverage. Example: 200 reference keys, 10
		// missing and 5 mismatched give 185.
		return this.referenceSize - this.missing.size() - this.argumentMismatches.size();
	}

	/**
	 * @return the coverage percentage, in {@code [0, 100]}
	 */
	public double percentage() {
		// An empty reference counts as fully covered instead of dividing by zero. 185 of 200 gives
		// 92.5.
		return this.referenceSize == 0 ? 100.0 : 100.0 * this.covered() / this.referenceSize;
	}

	/**
	 * @return whether nothing is missing, extra, or mismatched
	 */
	public boolean isComplete() {
		// Unlike percentage, extra keys alone make a report incomplete.
		return this.missing.isEmpty() && this.extra.isEmpty() && this.argumentMismatches.isEmpty();
	}

	/**
	 * Renders the report in human-readable form.
	 *
	 * @return the multi-line report
	 */
	public String render() {
		StringBuilder out = new StringBuilder();
		// Locale.ROOT keeps the decimal point a '.' whatever the default locale is.
		out.append("i18n coverage of ").append(this.locale)
			.append(" against ").append(this.reference).append(": ")
			.append(this.covered()).append('/').append(this.referenceSize)
			.append(" keys (").append(String.format(Locale.ROOT, "%.1f", this.percentage()))
			.append(" %)\n");
		appendKeys(out, "missing", this.missing);
		appendKeys(out, "extra", this.extra);
		out.append("  argument mismatches (").append(this.argumentMismatches.size()).append(")\n");
		this.argumentMismatches.forEach((key, mismatch) -> out
			.append("    ").append(key).append(": ")
			.append(this.reference).append(' ').append(mismatch.referenceArguments()).append(", ")
			.append(this.locale).append(' ').append(mismatch.arguments())
			.append('\n'));
		return out.toString();
	}

	private static void appendKeys(StringBuilder out, String label, SortedSet<MessageKey> keys) {
		out.append("  ").append(label).append(" (").append(keys.size()).append(")\n");
		for (MessageKey key : keys) {
			out.append("    ").append(key).append('\n');
		}
	}
}
