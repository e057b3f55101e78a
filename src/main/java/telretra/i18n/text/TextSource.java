package telretra.i18n.text;

import java.util.Optional;
import java.util.SortedSet;

import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;

/**
 * Per-locale markdown text, keyed by {@link MessageKey}. A key maps to the
 * relative path of a {@code .md} file, its dots becoming directory separators.
 */
public interface TextSource {

    /** The locales this source has any text for, sorted. */
    SortedSet<TelretraLocale> locales();

    /** The keys present for {@code locale}, sorted; empty for an unknown locale. */
    SortedSet<MessageKey> keys(TelretraLocale locale);

    /**
     * The text for {@code key} at exactly {@code locale} (no fallback — see
     * {@link TextCatalogue}), or empty if this source has no text for it.
     */
    Optional<String> read(TelretraLocale locale, MessageKey key);

    /** The tree path of {@code key}: {@code quest.a.b} → {@code quest/a/b.md}. */
    static String relativePath(MessageKey key) {
        // Always forward slashes, whatever the platform. For example, the key quest.a.b becomes
        // quest/a/b.md.
        return key.value().replace('.', '/') + ".md";
    }

    /**
     * The key of a relative text-tree path, or empty if this is not a text file
     * (no {@code .md} extension) or not a valid key — the read-side mirror of
     * {@link #relativePath}.
     */
    static Optional<MessageKey> keyOf(String relativePath) {
        // Backslashes are folded first, so "quest\a\b.md" and "quest/a/b.md" both give the key
        // quest.a.b.
        String normalised = relativePath.replace('\\', '/');
        if (!normalised.endsWith(".md")) {
            return Optional.empty();
        }
        // Strips the three-character suffix before turning separators into dots.
        String text = normalised.substring(0, normalised.length() - ".md".length())
                .replace('/', '.');
        return MessageKey.isValid(text) ? Optional.of(new MessageKey(text)) : Optional.empty();
    }
}
