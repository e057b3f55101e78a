package telretra.i18n;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * The patterns of one locale, by key: a vanilla key's {@code %s} pattern or an
 * ICU pattern for any other key. Every pattern is checked when the catalogue is
 * built, so a loaded catalogue holds no malformed one.
 *
 * <p>Immutable.
 *
 * @param locale the locale the patterns are written in
 * @param patterns the patterns, by key
 */
public record MessageCatalogue(TelretraLocale locale, SortedMap<MessageKey, String> patterns) {

	/**
	 * @throws CatalogueFormatException if a pattern is malformed for its key
	 */
	public MessageCatalogue {
		patterns.forEach((key, pattern) -> {
			try {
				if (key.isVanilla()) {
					PercentArguments.of(pattern);
				} else {
					IcuArguments.of(pattern);
				}
			} catch (CatalogueFormatException cause) {
				throw new CatalogueFormatException(locale + ": key '" + key + "': " + cause.getMessage(), cause);
			}
		});
		patterns = Collections.unmodifiableSortedMap(new TreeMap<>(patterns));
	}

	/**
	 * Builds a catalogue from raw keys.
	 *
	 * @param locale the locale
	 * @param patterns the patterns, by key as written
	 * @return the catalogue
	 * @throws CatalogueFormatException on an invalid key or a malformed pattern
	 */
	public static MessageCatalogue of(TelretraLocale locale, Map<String, String> patterns) {
		SortedMap<MessageKey, String> keyed = new TreeMap<>();
		patterns.forEach((key, pattern) -> {
			if (!MessageKey.isValid(key)) {
				throw new CatalogueFormatException(locale + ": invalid message key '" + key + "'");
			}
			keyed.put(new MessageKey(key), pattern);
		});
		return new MessageCatalogue(locale, keyed);
	}

	/**
	 * Builds a catalogue from checked keys.
	 *
	 * @param locale the locale
	 * @param patterns the patterns, by key
	 * @return the catalogue
	 * @throws CatalogueFormatException on a malformed pattern
	 */
	public static MessageCatalogue ofKeys(TelretraLocale locale, Map<MessageKey, String> patterns) {
		return new MessageCatalogue(locale, new TreeMap<>(patterns));
	}

	/**
	 * Reads a catalogue in the game's lang format: one flat JSON object of strings.
	 *
	 * @param locale the locale the file is for
	 * @param json the file's text
	 * @return the catalogue
	 * @throws CatalogueFormatException on bad JSON, a value that is not a string, an
	 *         invalid key or a malformed pattern
	 */
	public static MessageCatalogue parse(TelretraLocale locale, String json) {
		JsonElement root;
		try {
			root = JsonParser.parseString(json);
		} catch (JsonParseException cause) {
			throw new CatalogueFormatException(locale + ": not JSON: " + cause.getMessage(), cause);
		}
		if (!(root instanceof JsonObject object)) {
			throw new CatalogueFormatException(locale + ": a catalogue is one JSON object");
		}
		Map<String, String> patterns = new TreeMap<>();
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			JsonElement value = entry.getValue();
			if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
				throw new CatalogueFormatException(locale + ": value of '" + entry.getKey() + "' is not a string");
			}
			patterns.put(entry.getKey(), value.getAsString());
		}
		return of(locale, patterns);
	}

	/**
	 * Reads every {@code <locale>.json} file of a directory.
	 *
	 * @param directory a {@code lang} directory
	 * @return the catalogues, by locale
	 * @throws CatalogueFormatException if a file name is not a locale or a file is malformed
	 * @throws UncheckedIOException if the directory or a file cannot be read
	 */
	public static SortedMap<TelretraLocale, MessageCatalogue> loadDirectory(Path directory) {
		SortedMap<TelretraLocale, MessageCatalogue> catalogues = new TreeMap<>();
		try (Stream<Path> files = Files.list(directory)) {
			for (Path file : files.sorted().toList()) {
				String name = file.getFileName().toString();
				if (!name.endsWith(".json")) {
					continue;
				}
				String code = name.substring(0, name.length() - ".json".length());
				TelretraLocale locale;
				try {
					locale = new TelretraLocale(code);
				} catch (IllegalArgumentException cause) {
					throw new CatalogueFormatException("Catalogue file name is not a locale code: " + file, cause);
				}
				catalogues.put(locale, parse(locale, Files.readString(file, StandardCharsets.UTF_8)));
			}
		} catch (IOException cause) {
			throw new UncheckedIOException("Cannot read catalogues in " + directory, cause);
		}
		return catalogues;
	}

	/**
	 * @return the keys, sorted
	 */
	public SortedSet<MessageKey> keys() {
		return Collections.unmodifiableSortedSet(new java.util.TreeSet<>(this.patterns.keySet()));
	}

	/**
	 * @return how many keys this catalogue holds
	 */
	public int size() {
		return this.patterns.size();
	}

	/**
	 * @param key a key
	 * @return whether this catalogue has a pattern for it
	 */
	public boolean contains(MessageKey key) {
		return this.patterns.containsKey(key);
	}

	/**
	 * @param key a key
	 * @return its pattern, if this catalogue has one
	 */
	public Optional<String> pattern(MessageKey key) {
		return Optional.ofNullable(this.patterns.get(key));
	}
}
