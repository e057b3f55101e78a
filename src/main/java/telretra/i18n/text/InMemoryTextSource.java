package telretra.i18n.text;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;

/**
 * A {@link TextSource} over in-memory texts.
 * <p>
 * {@link #of} defensively copies into unmodifiable sorted maps; thereafter
 * immutable. The texts are returned as given: this class never normalises
 * line endings or trims.
 */
public final class InMemoryTextSource implements TextSource {

    private final SortedMap<TelretraLocale, SortedMap<MessageKey, String>> texts;

    private InMemoryTextSource(SortedMap<TelretraLocale, SortedMap<MessageKey, String>> texts) {
        this.texts = texts;
    }

    /** Snapshot of {@code texts}, keyed per locale. */
    public static InMemoryTextSource of(Map<TelretraLocale, ? extends Map<MessageKey, String>> texts) {
        // Both levels are copied, so later changes to the caller's maps never show through. The
        // TreeMap copies also order keys by their natural order.
        SortedMap<TelretraLocale, SortedMap<MessageKey, String>> copy = new TreeMap<>();
        texts.forEach((locale, entries) ->
                copy.put(locale, Collections.unmodifiableSortedMap(new TreeMap<>(entries))));
        return new InMemoryTextSource(Collections.unmodifiableSortedMap(copy));
    }

    @Override
    public SortedSet<TelretraLocale> locales() {
        // A fresh copy on each call, so callers cannot reach the internal key set.
        return Collections.unmodifiableSortedSet(new TreeSet<>(texts.keySet()));
    }

    @Override
    public SortedSet<MessageKey> keys(TelretraLocale locale) {
        // An unknown locale gives an empty set, never null, as TextSource requires.
        SortedMap<MessageKey, String> entries = texts.get(locale);
        return entries == null
                ? Collections.emptySortedSet()
                : Collections.unmodifiableSortedSet(new TreeSet<>(entries.keySet()));
    }

    @Override
    public Optional<String> read(TelretraLocale locale, MessageKey key) {
        SortedMap<MessageKey, String> entries = texts.get(locale);
        // A key absent from a known locale also yields empty, through ofNullable.
        return entries == null ? Optional.empty() : Optional.ofNullable(entries.get(key));
    }

    @Override
    public String toString() {
        return "InMemoryTextSource" + texts.keySet();
    }
}
