package telretra.content.lite;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telretra.content.world.PlayerSession;
import telretra.i18n.MessageKey;

/**
 * A player session kept in memory: what it is sent is collected for a terminal to print, and
 * the lines it reads come from a queue of input.
 */
final class LineSession implements PlayerSession {

  /** One message the player would receive, kept so a terminal can print it. */
  record Sent(MessageKey key, Map<String, Object> arguments) {}

  private final String id;
  private final Deque<String> input;
  private final List<Sent> sent = new ArrayList<>();

  LineSession(final String id, final Deque<String> pending) {
    this.id = id;
    // The queue is kept, not copied, so lines the caller adds later are still read.
    this.input = pending;
  }

  @Override
  public String playerId() {
    return id;
  }

  @Override
  public void send(final MessageKey key, final Map<String, Object> arguments) {
    // The arguments are copied in insertion order, so later changes to the caller's map do not
    // alter what was recorded.
    sent.add(new Sent(key, new LinkedHashMap<>(arguments)));
  }

  @Override
  public Optional<String> readLine() {
    // This is empty once the queue runs out.
    return Optional.ofNullable(input.pollFirst());
  }

  /** What the player was sent since the last drain, in order. */
  List<Sent> drain() {
    // The copy is handed out before clearing, so the caller keeps what it drained.
    List<Sent> drained = new ArrayList<>(sent);
    sent.clear();
    return drained;
  }

  /** A session with no input to read. */
  static LineSession silent(final String id) {
    return new LineSession(id, new ArrayDeque<>());
  }
}
