package telretra.common.content;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.content.ContentId;
import telretra.content.model.AutomatonDefinition;
import telretra.content.pack.ContentPack;
import telretra.content.pack.ContentPackLoader;
import telretra.content.pack.ProfileConverter;
import telretra.i18n.MessageCatalogue;
import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;
import telretra.lang.profile.LanguageProfile;

/**
 * The built-in content pack, loaded once per process and shared.
 *
 * <p>Every access holds one lock; a pack that is absent or has errors
 * yields nothing.</p>
 */
public final class BuiltinContent {

    /**
     * Guards every static field. The monitor is reentrant, so messages calling pack, and pack
     * calling load, cannot deadlock.
     */
    private static final Object LOCK = new Object();

    private static @Nullable Path root;

    /**
     * Cached even when it has errors, so a broken pack is loaded once and not retried until
     * locate.
     */
    private static ContentPackLoader.@Nullable Result result;

    private static @Nullable Map<ContentId, LanguageProfile> profiles;

    private static @Nullable SortedMap<TelretraLocale, MessageCatalogue> merged;
    /**
     * Only locales that have a catalogue are cached, so arbitrary requested locales do not grow
     * this map.
     */
    private static final Map<TelretraLocale, Messages> MESSAGES = new HashMap<>();

    private BuiltinContent() {}

    /** Records where the pack lives and drops everything cached from before. */
    public static void locate(Path packRoot) {
        // Everything derived from the old root is cleared together, so no cache outlives its root.
        synchronized (LOCK) {
            root = packRoot;
            result = null;
            profiles = null;
            merged = null;
            MESSAGES.clear();
        }
    }

    /**
     * The messages for {@code locale}: the mod's catalogues, with the pack's
     * filling the keys the mod lacks.
     *
     * <p>Cached for a locale that has a catalogue.</p>
     */
    public static Messages messages(TelretraLocale locale) {
        synchronized (LOCK) {
            // Without a valid pack this holds the mod's catalogues only, and stays so until
            // locate.
            if (merged == null) {
                merged = LoadedContent.mergeCatalogues(
                        pack().map(List::of).orElse(List.of()));
            }
            // A final local for the lambda to capture.
            SortedMap<TelretraLocale, MessageCatalogue> catalogues = merged;
            return catalogues.containsKey(locale)
                    ? MESSAGES.computeIfAbsent(
                            locale, requested -> Messages.of(catalogues.values(), requested))
                    : Messages.of(catalogues.values(), locale);
        }
    }

    /** Where the pack was located, if it was. */
    public static Optional<Path> root() {
        synchronized (LOCK) {
            return Optional.ofNullable(root);
        }
    }

    /** The cached load, if {@code packRoot} is where the built-in pack was located. */
    static Optional<ContentPackLoader.Result> cached(Path packRoot) {
        synchronized (LOCK) {
            // Compares the paths as given, not as resolved folders, so another spelling of the
            // same folder loads again.
            return packRoot.equals(root) ? load() : Optional.empty();
        }
    }

    /** The built-in pack, if it was found and is valid. */
    public static Optional<ContentPack> pack() {
        synchronized (LOCK) {
            // Unlike cached, a result with errors yields nothing here.
            return load().filter(loaded -> !loaded.hasErrors()).map(ContentPackLoader.Result::pack);
        }
    }

    /** The built-in automaton of {@code id}. */
    public static Optional<AutomatonDefinition> automaton(ContentId id) {
        // An unknown id maps to null, which Optional.map turns into empty.
        return pack().map(loaded -> loaded.automata().get(id));
    }

    /** The built-in language profile under its runtime identifier. */
    public static Optional<LanguageProfile> profile(String runtimeId) {
        synchronized (LOCK) {
            if (profiles == null) {
                // An empty map is cached too when there is no valid pack.
                profiles = pack()
                        .map(loaded -> ProfileConverter.convertAll(loaded.profiles()))
                        .orElse(Map.of());
            }
            // A linear scan; if two profiles share a runtime id, the first in the map's iteration
            // order wins.
            return profiles.entrySet().stream()
                    .filter(entry -> ProfileConverter.runtimeId(entry.getKey()).equals(runtimeId))
                    .map(Map.Entry::getValue)
                    .findFirst();
        }
    }

    private static Optional<ContentPackLoader.Result> load() {
        synchronized (LOCK) {
            // An unlocated pack is not cached: the warning repeats on every call until locate.
            if (result == null) {
                if (root == null) {
                    TelretraMod.LOGGER.warn("Built-in content pack not located");
                    return Optional.empty();
                }
                // Loaded under the lock, so concurrent callers wait and the pack is read once.
                result = new ContentPackLoader().load(root);
                if (result.hasErrors()) {
                    TelretraMod.LOGGER.error("Built-in content pack {} has errors", root);
                }
            }
            return Optional.of(result);
        }
    }
}
