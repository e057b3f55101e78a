package telretra.i18n.text;

import java.util.List;
import java.util.Optional;

import telretra.i18n.FallbackChain;
import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;

/**
 * One {@link TextSource} resolved against one requested locale: the
 * {@link FallbackChain} plus per-step key/value lookup.
 * <p>
 * Values are returned verbatim; every lookup queries the source again.
 */
public final class TextCatalogue {

    private final TextSource source;
    private final TelretraLocale locale;
    private final List<TelretraLocale> chain;

    private TextCatalogue(TextSource source, TelretraLocale locale, List<TelretraLocale> chain) {
        this.source = source;
        this.locale = locale;
        this.chain = chain;
    }

    /** Resolve {@code source} against {@code requested}. */
    public static TextCatalogue of(TextSource source, TelretraLocale requested) {
        // The chain is fixed here from the locales the source reports now. Locales added to the
        // source later are never consulted, although every lookup still queries the source.
        return new TextCatalogue(source, requested,
                FallbackChain.resolve(requested, source.locales()));
    }

    /** The requested locale, unchanged. */
    public TelretraLocale locale() {
        return locale;
    }

    /** The resolved fallback chain. */
    public List<TelretraLocale> chain() {
        return chain;
    }

    /** The locale whose catalogue holds {@code key} (most specific chain step), if any. */
    public Optional<TelretraLocale> source(MessageKey key) {
        // The first hit wins, so chain order decides which locale answers. Only the key set is
        // consulted here, while text() calls read, and each stays correct only while the source's
        // keys and read agree.
        for (TelretraLocale step : chain) {
            if (source.keys(step).contains(key)) {
                return Optional.of(step);
            }
        }
        return Optional.empty();
    }

    /** The text of {@code key} in the most specific chain step that has it, verbatim. */
    public Optional<String> text(MessageKey key) {
        // A present but empty string at a more specific step still wins and hides any fallback
        // text.
        for (TelretraLocale step : chain) {
            Optional<String> text = source.read(step, key);
            if (text.isPresent()) {
                return text;
            }
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return "TextCatalogue[" + locale + " via " + chain + "]";
    }
}
