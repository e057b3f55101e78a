package telretra.editor.model;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.common.Numbers;

/**
 * The console panel's lines, scroll position and read cursor, and whether a
 * run waits on input.
 */
public final class ConsolePanel {
  /** Bounded like the log: the oldest lines drop first. */
  public static final int MAX_CHARS = 64 * 1024;

  public enum Kind {
    /** The running instance wrote it to standard output. */
    STDOUT,
    /** The running instance wrote it to standard error. */
    STDERR,
    /** The player submitted it. */
    STDIN,
  }

  /** One panel line and its kind. */
  public record Line(String text, Kind kind) { }

  /** The panel shared by the client. */
  private static final ConsolePanel SHARED = new ConsolePanel();

  private final Deque<Line> lines = new ArrayDeque<>();
  /**
   * The running total of text lengths across lines, which push keeps under MAX_CHARS.
   */
  private int chars;
  /** The kind of the output line still open, for merging. */
  private @Nullable Kind open;
  /** Stderr lines not yet handed to the screen for a chat echo. */
  private final Deque<Line> unreadStderr = new ArrayDeque<>();
  private boolean awaiting;
  /** Lines hidden below the newest one; the follow anchor is zero. */
  private int scroll;
  /** The focused line, 0 at the newest; -1 when no line has focus. */
  private int reading = -1;

  @SuppressFBWarnings(value = "SING_SINGLETON_HAS_NONPRIVATE_CONSTRUCTOR", justification = "not a singleton: the shared panel is a convenience, tests build their own")
  public ConsolePanel() { }

  /** The one panel the client shares. */
  @SuppressFBWarnings(value = "MS_EXPOSE_REP", justification = "one panel per client by design; the receiver appends, the screen reads")
  public static ConsolePanel shared() {
    return SHARED;
  }

  /**
   * Appends output, merging text into the open line of the same kind; each
   * newline closes the line.
   */
  public void append(String text, boolean stderr) {
    Kind kind = stderr ? Kind.STDERR : Kind.STDOUT;
    // A change between stdout and stderr closes the open line, so output from the two kinds is
    // never merged into one line.
    if (this.open != kind) {
      close();
    }
    int start = 0;
    while (start < text.length()) {
      // For "a\nb", "a" is pushed and closed, and "b" stays open for the next append. A lone "\n"
      // with no open line pushes an empty line.
      int newline = text.indexOf('\n', start);
      int end = newline < 0 ? text.length() : newline;
      String piece = text.substring(start, end);
      if (this.open == kind) {
        // The open line is always the last one, because push never evicts the final line.
        Line last = this.lines.removeLast();
        this.chars -= last.text().length();
        piece = last.text() + piece;
      }
      push(new Line(piece, kind));
      this.open = kind;
      if (newline >= 0) {
        close();
      }
      start = end + 1;
    }
  }

  /** A completed console submission echoes on its own line. */
  public void submit(String line) {
    // Closing first keeps the submission out of any open output line and queues a pending stderr
    // line for echo.
    close();
    push(new Line(line, Kind.STDIN));
  }

  /** Ends the open line: a closed stderr line becomes chat-echo pending. */
  private void close() {
    if (this.open == Kind.STDERR) {
      // The queued line is the same Line object as the last panel line, so it stays queued even if
      // push later evicts that line.
      this.unreadStderr.addLast(this.lines.getLast());
    }
    this.open = null;
  }

  public List<Line> lines() {
    return List.copyOf(this.lines);
  }

  /** Empties lines, focus, and the stderr queue. */
  public void clear() {
    this.lines.clear();
    this.chars = 0;
    this.open = null;
    this.unreadStderr.clear();
    this.scroll = 0;
    this.reading = -1;
  }

  /** Hands over the stderr lines that arrived since the last read. */
  public List<Line> takeStderr() {
    List<Line> taken = List.copyOf(this.unreadStderr);
    this.unreadStderr.clear();
    return taken;
  }

  /** Records whether a run waits on input; true on the enabling edge only. */
  public boolean awaiting(boolean nowAwaiting) {
    // Repeated true calls return true only the first time, until a false call re-arms the edge.
    boolean became = nowAwaiting && !this.awaiting;
    this.awaiting = nowAwaiting;
    return became;
  }

  public boolean inputEnabled() {
    return this.awaiting;
  }

  public int scroll() {
    return this.scroll;
  }

  /** Scrolls by rows, clamped to the backlog. */
  public void scrollBy(int delta, int visibleRows) {
    // With 10 lines and 4 visible rows, scroll stays within 0..6.
    int max = Math.max(0, this.lines.size() - visibleRows);
    this.scroll = Numbers.clamp(this.scroll + delta, 0, max);
  }

  /** The lines to paint: the last {@code rows}, minus the scrolled lines. */
  public List<Line> visible(int rows) {
    List<Line> all = lines();
    int end = Math.max(0, all.size() - this.scroll);
    // Fewer lines than rows returns them all; the result is a view of a fresh copy.
    return all.subList(Math.max(0, end - rows), end);
  }

  /**
   * Moves the read cursor one line back ({@code delta} 1, toward older) or
   * forward; -1 is the no-focus state the cursor starts from. The view
   * follows only when the cursor would step off it.
   *
   * @return the line read, or empty on an empty panel
   */
  public Optional<Line> read(int delta, int visibleRows) {
    if (this.lines.isEmpty()) {
      return Optional.empty();
    }
    // The long cast keeps an extreme delta from overflowing. From -1, either direction lands on 0,
    // the newest line.
    this.reading = Numbers.clamp((long) this.reading + delta, 0, this.lines.size() - 1);
    int max = Math.max(0, this.lines.size() - visibleRows);
    // The scroll range keeps the focused line on screen. With 10 lines, 4 rows and reading 6,
    // scroll ends up between 3 and 6.
    this.scroll = Numbers.clamp(this.scroll,
        Math.max(0, this.reading - visibleRows + 1),
        Math.min(this.reading, max));
    return Optional.of(lines().get(this.lines.size() - 1 - this.reading));
  }

  /** The focused line, 0 at the newest, or -1 when no line has focus. */
  public int reading() {
    return this.reading;
  }

  private void push(Line line) {
    this.lines.addLast(line);
    this.chars += line.text().length();
    // The size check keeps at least one line, so a single line longer than MAX_CHARS stays whole.
    while (this.chars > MAX_CHARS && this.lines.size() > 1) {
      this.chars -= this.lines.removeFirst().text().length();
    }
  }
}
