/*
 * Implements PlayerSession for offline runs by recording every sent message in order and serving
 * input lines from a queue. Input is given at construction or appended with offer, and readLine
 * takes lines first in, first out.
 */
package telretra.content.sim;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telretra.content.world.PlayerSession;
import telretra.i18n.MessageKey;

public final class RecordingPlayerSession implements PlayerSession {

    public record SentMessage(MessageKey key, Map<String, Object> arguments) {

        public SentMessage {
            // Copies the arguments in insertion order, so later changes to the caller's map are
            // not seen.
            arguments = Collections.unmodifiableMap(new LinkedHashMap<>(arguments));
        }
    }

    private final String playerId;
    private final List<SentMessage> messages = new ArrayList<>();
    private final ArrayDeque<String> inputLines = new ArrayDeque<>();

    public RecordingPlayerSession(String playerId) {
        this.playerId = playerId;
    }

    public RecordingPlayerSession(String playerId, List<String> inputLines) {
        this.playerId = playerId;
        this.inputLines.addAll(inputLines);
    }

    @Override
    public String playerId() {
        return playerId;
    }

    @Override
    public void send(MessageKey key, Map<String, Object> arguments) {
        messages.add(new SentMessage(key, arguments));
    }

    @Override
    public Optional<String> readLine() {
        // Returns empty once the queue is used up.
        return Optional.ofNullable(inputLines.pollFirst());
    }

    public void offer(String line) {
        inputLines.addLast(line);
    }

    public List<SentMessage> messages() {
        // Returns a snapshot; messages sent later do not appear in it.
        return List.copyOf(messages);
    }
}
