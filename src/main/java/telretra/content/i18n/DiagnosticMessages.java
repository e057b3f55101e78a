package telretra.content.i18n;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.content.model.AutomatonDefinition;
import telretra.i18n.MessageKey;
import telretra.i18n.Messages;
import telretra.i18n.Resolver;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.MessageResolver;
import telretra.lang.diag.Phrase;
import telretra.lang.profile.LanguageFeature;

/**
 * Puts diagnostic arguments into words before their messages are formatted. Reports keep one
 * stable key and carry the repair context — {@code feature}, {@code alternative}, {@code unlock},
 * {@code kind} — as arguments; each locale chooses which of them, and how, in its own phrasing.
 *
 * <p>This class supplies those arguments from the {@link LanguageFeature} catalogue, already
 * in the player's language.
 */
public final class DiagnosticMessages {

  /** The keys a feature repair hint names, every one under this prefix. */
  private static final String FEATURE_LOCKED_PREFIX =
      DiagnosticCode.FEATURE_LOCKED.messageKeyPrefix() + ".";

  /**
   * The reference a chapter unlock takes, {@code chapter:<id>}, naming the next chapter by its own
   * {@code chapter.<id>.title}.
   */
  private static final String CHAPTER_UNLOCK = "chapter:";

  /** The reference a content-model unlock takes, {@code model:<content id>}. */
  private static final String MODEL_UNLOCK = "model:";

  /** What a repair hint shows where there is nothing to name. */
  private static final String NONE = "none";

  /** The arguments that may carry a {@link Phrase} to word or a code to quote. */
  private static final List<String> PHRASE_ARGUMENTS =
      List.of("context", "expected", "construct", "actual");

  /** The suffix of keys whose resolved text is a codex reference, shown by the entry's title. */
  private static final String CODEX_SUFFIX = ".codex";

  /** The reference a codex entry takes, {@code codex:<id>}. */
  private static final String CODEX_REFERENCE = "codex:";

  private DiagnosticMessages() {}

  /**
   * A resolver that words phrase arguments, adds the repair-hint arguments to feature-lock
   * messages and names codex references by their titles.
   *
   * @param messages the catalogue that both phrases and resolves
   * @return the resolver with this module's repair-hint arguments and codex titles baked in
   */
  public static MessageResolver resolver(final Messages messages) {
    // The plain resolver is taken once here and reused by every call of the returned resolver.
    Resolver plain = messages.resolver();
    // Phrase arguments are worded for every key. Only keys under the feature-lock prefix get the
    // repair-hint arguments, and only keys ending in .codex have their resolved text renamed.
    return (key, args) -> {
      Map<String, Object> worded = wordPhrases(messages, args);
      return plain
          .resolve(key, key.startsWith(FEATURE_LOCKED_PREFIX) ? enrich(messages, worded) : worded)
          .map(
              reference ->
                  key.endsWith(CODEX_SUFFIX) ? codexTitle(messages, reference) : reference);
    };
  }

  /**
   * A codex reference named by its entry's title instead of its id.
   *
   * <p>A missing title leaves the reference in place.
   */
  private static String codexTitle(final Messages messages, final String reference) {
    // Text that is not a codex: reference comes back exactly as it resolved.
    if (!reference.startsWith(CODEX_REFERENCE)) {
      return reference;
    }
    // For example, codex:loops becomes the key codex.loops.title.
    String key = "codex." + reference.substring(CODEX_REFERENCE.length()) + ".title";
    return MessageKey.isValid(key)
        ? messages.format(new MessageKey(key), Map.of()).orElse(reference)
        : reference;
  }

  /**
   * The same arguments with each {@link Phrase} spoken through the bundle and each plain code
   * quoted.
   */
  private static Map<String, Object> wordPhrases(
      final Messages messages, final Map<String, Object> arguments) {
    // Each phrase is replaced by its bare id, so a phrase's own pattern formats with ids rather
    // than with other worded phrases.
    Map<String, Object> ids = new HashMap<>(arguments);
    // Phrases reach the patterns that word other phrases as their bare ids.
    ids.replaceAll((name, value) -> value instanceof Phrase phrase ? phrase.id() : value);
    // Arguments outside the four phrase names keep the bare ids from this copy.
    Map<String, Object> worded = new HashMap<>(ids);
    for (String name : PHRASE_ARGUMENTS) {
      // This reads from the original arguments, because ids no longer holds any Phrase.
      Object value = arguments.get(name);
      if (value instanceof Phrase phrase) {
        // A phrase without a pattern falls back to its id.
        worded.put(
            name,
            messages.format(new MessageKey(phrase.messageKey()), ids).orElse(phrase.id()));
      } else if (value instanceof String code) {
        // A plain code is quoted as inline code, so loop becomes `loop`.
        worded.put(name, "`" + code + "`");
      }
    }
    return worded;
  }

  /**
   * The arguments with the repair keys resolved.
   *
   * @param messages the catalogue names are resolved through
   * @param arguments the arguments from content
   * @return those arguments plus {@code title} and {@code model}, already resolved
   */
  private static Map<String, Object> enrich(
      final Messages messages, final Map<String, Object> arguments) {
    Map<String, Object> enriched = new HashMap<>(arguments);
    Object feature = arguments.get("feature");
    if (feature != null) {
      // Only the feature kind is looked up by name. Any other kind shows the value quoted as code.
      String display =
          "feature".equals(arguments.get("kind"))
              ? featureName(messages, feature.toString())
              : "`" + feature + "`";
      enriched.put("feature", display);
    }
    Object alternative = arguments.get("alternative");
    if (alternative != null) {
      // An alternative is always looked up as a feature and falls back to its id.
      enriched.put("alternative", featureName(messages, alternative.toString()));
    }
    // A repair hint always carries an unlock, none when there is nothing to name. Two references
    // point at a lesson: a chapter by id, a content model by its content id. Their titles reach
    // the hint already resolved.
    String unlock = String.valueOf(arguments.getOrDefault("unlock", NONE));
    // Any unlock other than a chapter: reference gives a null key, so title becomes none.
    enriched.put("title", name(messages, chapterTitleKey(unlock), NONE));
    // A model: reference falls back to the bare content id when it has no display name or does not
    // parse. Any other unlock gives none.
    enriched.put(
        "model",
        unlock.startsWith(MODEL_UNLOCK)
            ? name(messages, modelNameKey(unlock), unlock.substring(MODEL_UNLOCK.length()))
            : NONE);
    return enriched;
  }

  /** A feature's name in the language formatting the message, or its id when it has none. */
  private static String featureName(final Messages messages, final String id) {
    // An id the catalogue does not know is shown as given.
    return LanguageFeature.byId(id)
        .map(feature -> name(messages, feature.messageKey(), id))
        .orElse(id);
  }

  /**
   * The key naming a {@code chapter:} reference, its title under the same id.
   *
   * @param unlock the reference, {@code chapter:} some id or otherwise
   * @return the title key, or {@code null} when the reference is not a chapter
   */
  private static @Nullable String chapterTitleKey(final String unlock) {
    if (!unlock.startsWith(CHAPTER_UNLOCK)) {
      return null;
    }
    String id = unlock.substring(CHAPTER_UNLOCK.length());
    return "chapter." + id + ".title";
  }

  /**
   * The key naming the model a {@code model:} reference unlocks, derived from the content id.
   *
   * @param unlock the reference, {@code model:} a content id or otherwise
   * @return the name key, or {@code null} when the reference is not a well-formed id
   */
  private static @Nullable String modelNameKey(final String unlock) {
    // A malformed id after the prefix yields no key, so the caller's fallback applies.
    try {
      return AutomatonDefinition.displayKeyOf(
          ContentId.parse(unlock.substring(MODEL_UNLOCK.length())));
    } catch (IllegalArgumentException malformed) {
      return null;
    }
  }

  /** The title a key names, or the fallback where there is none. */
  private static String name(
      final Messages messages, final @Nullable String key, final String fallback) {
    // A null or invalid key never reaches MessageKey. That case and a missing pattern both give
    // the fallback.
    return key == null || !MessageKey.isValid(key)
        ? fallback
        : messages.format(new MessageKey(key)).orElse(fallback);
  }
}
