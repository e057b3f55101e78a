package telretra.i18n;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A message lookup for one requested locale: the {@link FallbackChain} of loaded
 * {@link MessageCatalogue}s, walked per key, and usable as a {@link Resolver}.
 *
 * <p>A key missing from the requested catalogue resolves from the rest of the
 * chain; a key missing everywhere resolves to nothing at all (no exception, no
 * placeholder).
 *
 * <p>Immutable once built.
 */
public final class Messages {

	private final TelretraLocale locale;
	private final List<MessageCatalogue> chain;

	private Messages(TelretraLocale locale, List<MessageCatalogue> chain) {
		this.locale = locale;
		// Copied so that later changes to the caller's list cannot alter this lookup.
		this.chain = List.copyOf(chain);
	}

	/**
	 * Builds the lookup for {@code requested} from {@code catalogues} (at most one
	 * per locale), walking them in {@link FallbackChain#resolve chain order}.
	 *
	 * @param catalogues the loaded catalogues
	 * @param requested the preferred locale
	 * @return the lookup for that locale
	 * @throws IllegalArgumentException if two catalogues share a locale
	 */
	public static Messages of(Collection<MessageCatalogue> catalogues, TelretraLocale requested) {
		// Sorted by locale code, so the fallback chain is given the available locales in code
		// order rather than the input's order.
		SortedMap<TelretraLocale, MessageCatalogue> byLocale = new TreeMap<>();
		for (MessageCatalogue catalogue : catalogues) {
			// putIfAbsent keeps the first catalogue and returns it when a second one arrives for
			// the same locale. That return value triggers the throw, so no catalogue is ever
			// silently replaced.
			if (byLocale.putIfAbsent(catalogue.locale(), catalogue) != null) {
				throw new IllegalArgumentException(
					"Two catalogues for locale " + catalogue.locale()
				);
			}
		}
		List<MessageCatalogue> chain = new ArrayList<>();
		for (TelretraLocale step : FallbackChain.resolve(requested, byLocale.keySet())) {
			chain.add(byLocale.get(step));
		}
		return new Messages(requested, chain);
	}

	/**
	 * @return the locale this lookup was built for
	 */
	public TelretraLocale locale() {
		return this.locale;
	}

	/**
	 * @return the walked catalogues, in chain order
	 */
	public List<MessageCatalogue> chain() {
		return this.chain;
	}

	/**
	 * The catalogue that answers {@code key}, if any loaded catalogue in the chain
	 * carries it.
	 *
	 * @param key the message key
	 * @return the first catalogue in the chain carrying it
	 */
	public Optional<MessageCatalogue> source(MessageKey key) {
		// The first catalogue carrying the key wins, so an earlier locale in the chain shadows
		// every later one for that key.
		for (MessageCatalogue catalogue : this.chain) {
			if (catalogue.contains(key)) {
				return Optional.of(catalogue);
			}
		}
		return Optional.empty();
	}

	/**
	 * The pattern resolved for {@code key} by chain fallback, without formatting.
	 *
	 * @param key the message key
	 * @return the first pattern found walking the chain
	 */
	public Optional<String> pattern(MessageKey key) {
		return this.source(key).flatMap(catalogue -> catalogue.pattern(key));
	}

	/**
	 * Resolves and formats {@code key} with {@code arguments}, walking the chain.
	 * Resolution mirrors {@link #pattern}; the pattern is formatted in the locale
	 * of the catalogue that supplied it.
	 *
	 * @param key the message key
	 * @param arguments the named arguments
	 * @return the formatted line, or empty if no catalogue in the chain has the key
	 * @throws IllegalArgumentException if the pattern rejects its arguments, naming
	 *         the key and the catalogue that failed
	 */
	public Optional<String> format(MessageKey key, Map<String, ?> arguments) {
		return this.source(key).map(catalogue -> {
			// The catalogue was picked because it contains the key. This relies on contains and
			// pattern agreeing for that key.
			String pattern = catalogue.pattern(key).orElseThrow();
			try {
				// The pattern is formatted in the locale of the catalogue that supplied it, not
				// the requested locale. A fallback line then follows the number and plural rules
				// of the language it is written in.
				return IcuFormatter.format(pattern, catalogue.locale(), arguments);
			} catch (IllegalArgumentException cause) {
				// The cause is kept. The new message adds the key and the locale that actually
				// failed, which may be a fallback locale.
				throw new IllegalArgumentException(
					"Cannot format '" + key + "' in " + catalogue.locale()
						+ ": " + cause.getMessage(),
					cause
				);
			}
		});
	}

	/**
	 * Resolves and formats {@code key} with no arguments.
	 *
	 * @param key the message key
	 * @return the formatted line, or empty on a miss
	 */
	public Optional<String> format(MessageKey key) {
		return this.format(key, Map.of());
	}

	/**
	 * This lookup as a {@link Resolver}. A key that {@link MessageKey#isValid}
	 * rejects resolves to a miss rather than throwing.
	 *
	 * @return a resolver backed by this lookup
	 */
	public Resolver resolver() {
		// An invalid key never reaches the MessageKey constructor, so a malformed key is a miss,
		// like an unknown key.
		return (key, arguments) -> MessageKey.isValid(key)
			? this.format(new MessageKey(key), arguments)
			: Optional.empty();
	}

	@Override
	public String toString() {
		return "Messages[" + this.locale + " via " + this.chain.stream()
			.map(MessageCatalogue::locale)
			.toList() + "]";
	}
}
