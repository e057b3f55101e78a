package telretra.content.world;

import java.util.Map;
import java.util.Optional;

import telretra.i18n.MessageKey;

/**
 * A connected player: where messages to them go, and where their typed input,
 * if any, comes from.
 */
public interface PlayerSession {

    /** The player's identity. */
    String playerId();

    void send(MessageKey key, Map<String, Object> args);

    /**
     * Shorthand for a message that takes no arguments.
     */
    default void send(MessageKey key) { send(key, Map.of()); }

    /**
     * A line of input from the player, or empty where there is none to give; by
     * default always empty.
     */
    default Optional<String> readLine() { return Optional.empty(); }

    /**
     * Whether this session can take input from the player; by default it cannot.
     */
    default boolean holdsInput() { return false; }
}
