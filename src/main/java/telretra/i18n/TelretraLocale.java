package telretra.i18n;

import com.ibm.icu.util.ULocale;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * An i18n locale written in vanilla's {@code xx_yy} form — {@code fr_fr},
 * {@code en_us}, {@code zh_cn} — or as a bare language {@code xx}. ICU's form is
 * reached through {@link #toIcu()}, never stored.
 *
 * @param code the {@code xx_yy} (or bare {@code xx}) locale code
 */
public record TelretraLocale(String code) implements Comparable<TelretraLocale> {

	/** Two-or-three-letter language, optional underscore and one region segment. */
	private static final Pattern VALID = Pattern.compile("[a-z]{2,3}(_[a-z0-9]{2,8})?");

	/** US English. */
	public static final TelretraLocale EN_US = new TelretraLocale("en_us");

	/**
	 * Canonical constructor. Locale validity is enforced here, so an invalid locale is
	 * unrepresentable once constructed.
	 *
	 * @param code the {@code xx} or {@code xx_yy} locale code, lowercase
	 */
	public TelretraLocale {
		// matches() needs the whole code to fit. "EN_us", "en-us" and "en_us_x" are rejected.
		if (!VALID.matcher(code).matches()) {
			throw new IllegalArgumentException("Invalid locale code: '" + code + "'");
		}
	}

	/**
	 * The language part of the code (for a bare language, the whole code).
	 *
	 * @return the {@code xx} prefix of {@link #code()}
	 */
	public String language() {
		int underscore = this.code.indexOf('_');
		return underscore < 0 ? this.code : this.code.substring(0, underscore);
	}

	/**
	 * The region, present only for {@code xx_yy} codes.
	 *
	 * @return the {@code yy} suffix of {@link #code()}, or empty when there is none
	 */
	public Optional<String> region() {
		int underscore = this.code.indexOf('_');
		return underscore < 0 ? Optional.empty() : Optional.of(this.code.substring(underscore + 1));
	}

	/**
	 * Whether this locale carries no region, i.e. is a bare language.
	 *
	 * @return true for a bare {@code xx}
	 */
	public boolean isLanguageOnly() {
		return this.code.indexOf('_') < 0;
	}

	/**
	 * The language-only form of this locale, or this locale itself when it already is.
	 *
	 * @return the bare language
	 */
	public TelretraLocale baseLanguage() {
		// The language part of a valid code is itself 2–3 lowercase letters, so this construction
		// cannot throw.
		return this.isLanguageOnly() ? this : new TelretraLocale(this.language());
	}

	/**
	 * The ICU form of this locale, with the region uppercased.
	 *
	 * @return the equivalent ICU locale, script-less
	 */
	ULocale toIcu() {
		// Only the region is uppercased: "fr_fr" becomes fr_FR, "qps_ploc" becomes qps_PLOC, "fr"
		// stays fr.
		return this.region()
			.map(region -> new ULocale(this.language() + "_" + region.toUpperCase(Locale.ROOT)))
			.orElseGet(() -> new ULocale(this.language()));
	}

	@Override
	public int compareTo(TelretraLocale other) {
		// Plain string order on the code, consistent with record equality: "en" < "en_gb" <
		// "en_us".
		return this.code.compareTo(other.code);
	}

	@Override
	public String toString() {
		return this.code;
	}
}
