package telretra.content.lite;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Stream;

import telretra.content.pack.ContentPack;
import telretra.i18n.MessageCatalogue;
import telretra.i18n.MessageKey;
import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;

/**
 * The message catalogues of a lite run, merged per locale: the mod catalogues, the lite bundle and
 * the {@code lang} files a pack ships under {@code assets/<namespace>/lang/}.
 *
 * <p>The lite bundle overwrites the mod catalogues key by key; the pack only fills keys neither of
 * them holds. A key with no pattern formats as the key itself.
 */
final class LiteMessages {

  /** The locales bundled catalogues are looked up for. */
  static final List<TelretraLocale> LOCALES = List.of(TelretraLocale.EN_US, new TelretraLocale("fr_fr"));

  /** The merged catalogue per locale. */
  private final SortedMap<TelretraLocale, MessageCatalogue> merged = new TreeMap<>();

  /** The per-locale resolver view, built once and reused. */
  private final Map<TelretraLocale, Messages> views = new java.util.HashMap<>();

  /**
   * The precedence is the lite bundle over the mod catalogues, with the pack used only where both
   * are silent.
   */
  LiteMessages(final ContentPack pack, final List<MessageCatalogue> modCatalogues) {
    Map<TelretraLocale, Map<MessageKey, String>> patterns = new TreeMap<>();
    // Mod catalogues first, the lite bundle overwriting them.
    for (MessageCatalogue catalogue : modCatalogues) {
      // Later mod catalogues of the same locale overwrite earlier ones key by key.
      patterns.computeIfAbsent(catalogue.locale(), l -> new TreeMap<>()).putAll(catalogue.patterns());
    }
    // This runs after the mod catalogues so its putAll wins every shared key.
    for (MessageCatalogue catalogue : bundled("/telretra/lite/lang/")) {
      patterns.computeIfAbsent(catalogue.locale(), l -> new TreeMap<>()).putAll(catalogue.patterns());
    }
    for (MessageCatalogue catalogue : ofPack(pack)) {
      // Within the pack, namespaces come in name order, so the first namespace to define a key
      // keeps it.
      Map<MessageKey, String> into = patterns.computeIfAbsent(catalogue.locale(), l -> new TreeMap<>());
      // Only fill what no earlier catalogue claimed.
      catalogue.patterns().forEach(into::putIfAbsent);
    }
    // Every locale present in any source gets a merged catalogue.
    patterns.forEach((locale, all) -> merged.put(locale, MessageCatalogue.ofKeys(locale, all)));
  }

  /**
   * The bundled catalogues found under a classpath directory, one per locale, each skipped when
   * none is there.
   *
   * @param directory the resource directory, with a leading and a trailing slash
   * @return the catalogues present, in locale order
   */
  static List<MessageCatalogue> bundled(final String directory) {
    List<MessageCatalogue> catalogues = new ArrayList<>();
    for (TelretraLocale locale : LOCALES) {
      try (InputStream in =
          LiteMessages.class.getResourceAsStream(directory + locale.code() + ".json")) {
        // A locale with no file in the directory is skipped rather than failing.
        if (in != null) {
          String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
          catalogues.add(MessageCatalogue.parse(locale, json));
        }
      } catch (IOException e) {
        // A file that exists but cannot be read fails the whole load.
        throw new UncheckedIOException(e);
      }
    }
    return catalogues;
  }

  /**
   * Every {@code lang} file the pack ships, across every namespace, a namespace counting only when
   * it has a directory there.
   *
   * @param pack the pack
   * @return the pack's catalogues, in namespace order
   */
  private static List<MessageCatalogue> ofPack(final ContentPack pack) {
    List<MessageCatalogue> catalogues = new ArrayList<>();
    Path assets = pack.root().resolve("assets");
    // A pack without an assets directory contributes nothing.
    if (!Files.isDirectory(assets)) {
      return catalogues;
    }
    try (Stream<Path> namespaces = Files.list(assets)) {
      // Sorting fixes the fill order, and so which namespace wins, independently of the file
      // system.
      for (Path namespace : (Iterable<Path>) namespaces.sorted()::iterator) {
        Path lang = namespace.resolve("lang");
        if (Files.isDirectory(lang)) {
          catalogues.addAll(MessageCatalogue.loadDirectory(lang).values());
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot list " + assets, e);
    }
    return catalogues;
  }

  /**
   * The resolver a player reads through, formatting in their locale.
   *
   * @param locale the player's locale
   * @return their per-locale resolver view
   */
  Messages messages(final TelretraLocale locale) {
    // Each view is built at most once per locale and then reused. Every locale's view sees all
    // merged catalogues.
    return views.computeIfAbsent(locale, l -> Messages.of(merged.values(), l));
  }

  /**
   * Resolves a key and its arguments into the words a player would see.
   *
   * @param locale the locale to format in
   * @param key the message
   * @param arguments its arguments
   * @return the formatted words, the key itself when no pattern is found
   */
  String format(final TelretraLocale locale, final MessageKey key, final Map<String, Object> arguments) {
    // A key with no pattern shows as its own value, so missing text is visible rather than blank.
    return messages(locale).format(key, arguments).orElse(key.value());
  }
}
