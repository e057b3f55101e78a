package telretra.content.lite;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import telretra.i18n.MessageKey;

/**
 * A resolved message: its {@link #key}, its arguments, frozen, and the {@link #text} they were
 * resolved to. A consumer that wants its own phrasing skips the text and formats the key and
 * arguments itself.
 *
 * @param key the message addressed
 * @param arguments the arguments it formats with, frozen
 * @param text the resolved words
 */
public record LiteMessage(MessageKey key, Map<String, Object> arguments, String text) {

  /**
   * @param key the message addressed
   * @param arguments the arguments it formats with, copied and frozen
   * @param text the resolved words
   */
  public LiteMessage {
    // The map is copied before freezing, so the caller's map can change without touching the
    // message. Insertion order is kept.
    arguments = Collections.unmodifiableMap(new LinkedHashMap<>(arguments));
  }

  @Override
  public String toString() {
    // Printing a message shows its resolved words.
    return text;
  }
}
