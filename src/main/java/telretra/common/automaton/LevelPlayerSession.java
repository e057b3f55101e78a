package telretra.common.automaton;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

import telretra.common.i18n.ComponentMessages;
import telretra.common.terminal.ConsoleScreenBlockEntity;
import telretra.compat.world.Compat;
import telretra.content.exec.VmExecutionUnit;
import telretra.content.world.PlayerSession;
import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;

/**
 * A {@link PlayerSession} in a {@link ServerLevel}: messages go to the owning
 * player as chat, or to the console sink while that player has the editor
 * open, and console text is mirrored to the screens linked to the automaton.
 *
 * <p>Messages sent off the server thread are queued and delivered in order
 * the next time a message is sent or {@link #flush} runs on the server thread.
 * The input queue is shared by every session of a player.
 */
public final class LevelPlayerSession implements PlayerSession {

  /** Queued input lines kept per player; older lines give way beyond this. */
  public static final int MAX_QUEUED_LINES = 32;

  /**
   * Shared by every session of a player: input offered once is read by whichever session polls
   * first. Lines are stored stripped and never blank.
   */
  private static final Map<UUID, Deque<String>> INPUTS = new HashMap<>();
  /**
   * Also static, so opening the editor reroutes console text for every session owned by that
   * player.
   */
  private static final Set<UUID> EDITORS = new HashSet<>();

  /**
   * Static, so replacing it affects all sessions. It is used only for console text while the
   * owner's editor is open.
   */
  private static BiConsumer<ServerPlayer, ConsoleLine> sink =
      LevelPlayerSession::chat;

  /** A message sent off the server thread, waiting to be delivered on it. */
  private record Queued(MessageKey key, Map<String, Object> arguments) {}

  private final @Nullable UUID owner;
  private final ServerLevel level;
  private final MinecraftServer server;
  private final @Nullable UUID automaton;
  private final ConcurrentLinkedQueue<Queued> outbox = new ConcurrentLinkedQueue<>();
  private final StringBuilder console = new StringBuilder();

  public LevelPlayerSession(@Nullable UUID owner, ServerLevel level) {
    this(owner, level, null);
  }

  /**
   * @param automaton the automaton this session belongs to, if any; its
   *     console text is mirrored to the console screens linked to it.
   */
  public LevelPlayerSession(
      @Nullable UUID owner, ServerLevel level, @Nullable UUID automaton) {
    this.owner = owner;
    this.level = level;
    // Resolved once here, so a level without a server fails at construction rather than on first
    // send.
    this.server = Objects.requireNonNull(level.m_7654_());
    this.automaton = automaton;
  }

  /** Record whether this player has the editor open. */
  public static void setEditorOpen(UUID player, boolean open) {
    if (open) EDITORS.add(player);
    else EDITORS.remove(player);
  }

  public static boolean editorOpen(UUID player) {
    return EDITORS.contains(player);
  }

  /** Point console output for players with an open editor somewhere other than chat. */
  public static void setConsoleSink(BiConsumer<ServerPlayer, ConsoleLine> consoleSink) {
    sink = consoleSink;
  }

  // --- Input -----------------------------------------------------------------

  /**
   * Queue one stripped line for {@code player} to be read.
   * Blank lines are not input.
   */
  public static void offer(UUID player, String line) {
    // For example, "  go \n" is queued as "go". A line of only whitespace strips to empty and is
    // dropped.
    var trimmed = line.strip();
    if (trimmed.isEmpty()) return;
    // At MAX_QUEUED_LINES (32) queued lines, the 33rd offer drops the first line before appending,
    // so the queue stays at 32.
    Deque<String> queue = INPUTS.computeIfAbsent(player, p -> new ArrayDeque<>());
    // Bounded: the oldest line gives way to a new one.
    if (queue.size() >= MAX_QUEUED_LINES) queue.removeFirst();
    queue.addLast(trimmed);
  }

  /** Hand lines straight to the queue, around the bound that shields {@link #offer}. */
  public static void preload(UUID player, List<String> lines) {
    // Lines are added as given: not stripped, not checked for blanks, and not trimmed to
    // MAX_QUEUED_LINES.
    INPUTS.computeIfAbsent(player, p -> new ArrayDeque<>()).addAll(lines);
  }

  public static Optional<String> poll(UUID player) {
    Deque<String> queue = INPUTS.get(player);
    if (queue == null) return Optional.empty();
    var line = Optional.ofNullable(queue.poll());
    // A drained queue is removed, so a player with nothing waiting has no entry. Every reader must
    // treat a missing entry as empty.
    if (queue.isEmpty()) INPUTS.remove(player);
    return line;
  }

  /** Discard whatever input is waiting. */
  public static void clear(UUID player) {
    INPUTS.remove(player);
  }

  /** The input still waiting, oldest first. */
  public static List<String> unread(UUID player) {
    Deque<String> queue = INPUTS.get(player);
    // A copy, so later offers and polls do not show through the returned list.
    return queue == null ? List.of() : List.copyOf(queue);
  }

  /** Everything written to the console through this session. */
  public String console() {
    return console.toString();
  }

  /** Replace this session's console transcript with {@code text}. */
  void seedConsole(String text) {
    console.setLength(0);
    console.append(text);
  }

  /** The player behind this session, if any. */
  public Optional<UUID> owner() {
    return Optional.ofNullable(owner);
  }

  /** The player's locale when the player is in the level; EN_US otherwise. */
  public TelretraLocale locale() {
    return player().map(ComponentMessages::locale).orElse(TelretraLocale.EN_US);
  }

  // --- PlayerSession ---------------------------------------------------------

  @Override
  public String playerId() {
    // An ownerless session reports the empty string rather than null.
    return owner == null ? "" : owner.toString();
  }

  @Override
  public void send(MessageKey key, Map<String, Object> arguments) {
    // Off the server thread, queue the message for delivery on it.
    if (!server.m_18695_()) {
      // Map.copyOf snapshots the arguments so later changes by the caller do not leak in. It also
      // throws on a null key or value.
      outbox.add(new Queued(key, Map.copyOf(arguments)));
      return;
    }
    // Earlier messages from other threads go out first, so delivery order matches send order.
    flush();
    deliver(key, arguments);
  }

  /** Deliver what other threads queued, in order. Server thread. */
  public void flush() {
    // Drains until empty, including messages added while draining.
    for (var queued = outbox.poll(); queued != null; queued = outbox.poll()) {
      deliver(queued.key(), queued.arguments());
    }
  }

  private void deliver(MessageKey key, Map<String, Object> arguments) {
    // The transcript is kept even when the owner is absent or the text is routed to the sink.
    capture(console, key, arguments);
    var consoleText = key.equals(VmExecutionUnit.CONSOLE_KEY);
    // Mirror console text to the screens linked to this automaton.
    if (consoleText && automaton != null) {
      // A missing "text" argument is mirrored as the string "null".
      var text = String.valueOf(arguments.get("text"));
      // Screens get the text whether or not the owner is in the level.
      for (var screen : ConsoleScreenBlockEntity.linkedTo(level, automaton)) {
        screen.append(text);
      }
    }

    player().ifPresent(player -> {
      // With the editor open, console text goes to the sink instead of chat,
      // carrying its stream.
      if (consoleText && EDITORS.contains(player.m_20148_())) {
        // Only the argument value "stderr" marks the error stream. Any other or missing value
        // counts as standard output.
        sink.accept(player, new ConsoleLine(
            String.valueOf(arguments.get("text")),
            "stderr".equals(arguments.get("stream"))));
        return;
      }
      Component line = ComponentMessages.forPlayer(player).literal(key, arguments);
      // Messages that render to an empty string are not sent.
      if (!line.getString().isEmpty()) Compat.tell(player, line);
    });
  }

  /** The default sink: console lines as chat messages. */
  private static void chat(ServerPlayer player, ConsoleLine line) {
    Component text = ComponentMessages.forPlayer(player).literal(VmExecutionUnit.CONSOLE_KEY,
        Map.of("text", line.text(), "stream", line.stderr() ? "stderr" : "stdout"));
    if (!text.getString().isEmpty()) Compat.tell(player, text);
  }

  // --- PlayerSession's input, over the queue ---------------------------------

  /** Append console text to the transcript; other messages are ignored. */
  static void capture(StringBuilder console, MessageKey key, Map<String, Object> arguments) {
    // The transcript only ever grows here; only seedConsole shortens it.
    if (key.equals(VmExecutionUnit.CONSOLE_KEY)) console.append(String.valueOf(arguments.get("text")));
  }

  @Override
  public Optional<String> readLine() {
    assert server.m_18695_() : "readLine off the server thread";
    // Reads the queue shared by every session of the owner. Without an owner there is never input.
    return owner == null ? Optional.empty() : poll(owner);
  }

  @Override
  public boolean holdsInput() {
    return owner != null && EDITORS.contains(owner);
  }

  private Optional<ServerPlayer> player() {
    if (owner == null) return Optional.empty();
    // Looks only in this session's level, so an owner in another level counts as absent: no chat,
    // EN_US locale.
    List<ServerPlayer> players = level.m_8795_(p -> p.m_20148_().equals(owner));
    return players.isEmpty() ? Optional.empty() : Optional.of(players.get(0));
  }
}
