package telretra.lang.diag;

import java.util.Map;
import java.util.Optional;

/**
 * Resolves catalogue keys to human-readable text.
 */
@FunctionalInterface
public interface MessageResolver {

  /**
   * Resolves a key, substituting the named {@code arguments} into the message.
   *
   * @param key       the catalogue key
   * @param arguments named arguments
   * @return the resolved message, or empty if it cannot be resolved
   */
  Optional<String> resolve(String key, Map<String, Object> arguments);

  /** A bundle-less resolver that echoes the key and its arguments. */
  static MessageResolver echoing() {
    // With no arguments the bare key is returned; otherwise the form is "key(a=1, b=2)", in the
    // map's iteration order.
    return (key, arguments) -> {
      if (arguments.isEmpty()) {
        return Optional.of(key);
      }
      StringBuilder text = new StringBuilder(key).append('(');
      boolean first = true;
      for (Map.Entry<String, Object> argument : arguments.entrySet()) {
        if (!first) {
          text.append(", ");
        }
        first = false;
        // The value goes through StringBuilder.append(Object), so a null value prints as "null".
        text.append(argument.getKey()).append('=').append(argument.getValue());
      }
      return Optional.of(text.append(')').toString());
    };
  }
}
