package telretra.lang.libc;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.jspecify.annotations.Nullable;

import telretra.lang.vm.SyscallContext;
import telretra.lang.vm.VirtualMachine;

/**
 * Standard input for a virtual machine run: an embedder-fed byte stream. Lines are delivered as
 * whole units — {@link #deliver(VirtualMachine, String)} terminates a line with {@code \n} — while
 * {@link #deliver(VirtualMachine, byte[])} passes arbitrary bytes. Delivered-but-unread text is
 * bounded by {@link #MAX_BYTES}.
 *
 * <p>The stream is VM-owned host state ({@link VirtualMachine#hostState}). State layout: one flags
 * byte (bit 0 closed, bit 1 end-of-stream already reported) followed by the unconsumed delivered
 * bytes.
 */
public final class Stdin {

  /** The host-state registry key. */
  public static final String KEY = "libc.stdin";

  /** Maximum number of delivered-but-unread bytes held for a virtual machine. */
  public static final int MAX_BYTES = 64 * 1024;

  private static final int CLOSED = 1;

  private static final int END_READ = 2;

  private Stdin() {}

  /**
   * Delivers one input line to the stream, newline-terminated.
   *
   * @param vm the virtual machine whose stdin to feed
   * @param line the line text (encoded as UTF-8)
   * @throws IllegalStateException when the stream is already closed
   */
  public static void deliver(VirtualMachine vm, String line) {
    byte[] text = line.getBytes(StandardCharsets.UTF_8);
    // copyOf adds one zero byte, which is then overwritten with the newline.
    byte[] bytes = Arrays.copyOf(text, text.length + 1);
    bytes[text.length] = '\n';
    deliver(vm, bytes);
  }

  /**
   * Delivers raw bytes to the stream.
   *
   * @param vm the virtual machine whose stdin to feed
   * @param bytes the bytes to append after the current state
   * @throws IllegalStateException when the stream is already closed
   * @throws IllegalArgumentException when the pending byte count would exceed {@link #MAX_BYTES}
   */
  public static void deliver(VirtualMachine vm, byte[] bytes) {
    byte[] state = state(vm);
    // A closed stream rejects input before the size is checked.
    if ((state[0] & CLOSED) != 0) {
      throw new IllegalStateException("stdin is closed");
    }
    // The pending count is unread bytes (the state without its flags byte) plus the new bytes,
    // computed as a long. With 65_000 bytes held, adding 600 gives 65_600, which exceeds 65_536
    // and is rejected with the state unchanged.
    long pending = state.length - 1L + bytes.length;
    if (pending > MAX_BYTES) {
      throw new IllegalArgumentException(
          "stdin would hold " + pending + " pending bytes, more than " + MAX_BYTES);
    }
    // A new array is always stored; an array handed out earlier is not modified here.
    byte[] next = Arrays.copyOf(state, state.length + bytes.length);
    System.arraycopy(bytes, 0, next, state.length, bytes.length);
    vm.hostState(KEY, next);
  }

  /**
   * Marks end of input; bytes delivered before remain readable.
   *
   * @param vm the virtual machine
   */
  public static void close(VirtualMachine vm) {
    byte[] state = state(vm);
    state[0] |= CLOSED;
    vm.hostState(KEY, state);
  }

  /**
   * Marks the end of the currently buffered input for the next read request; the flag is cleared
   * when a reader commits.
   *
   * @param vm the virtual machine
   */
  public static void endRead(VirtualMachine vm) {
    byte[] state = state(vm);
    state[0] |= END_READ;
    vm.hostState(KEY, state);
  }

  /**
   * Whether end of input has been declared for this virtual machine's stdin.
   *
   * @param vm the virtual machine
   * @return true when {@link #close(VirtualMachine)} was called
   */
  public static boolean closed(VirtualMachine vm) {
    return (state(vm)[0] & CLOSED) != 0;
  }

  /**
   * A positional reader over a live virtual machine's stdin state. Consumption is written back by
   * {@link Reader#commit(SyscallContext)}.
   *
   * @param context the handler's syscall context
   * @return the reader, positioned at the oldest unconsumed byte
   */
  public static Reader reader(SyscallContext context) {
    // A Reader only moves its own position. Nothing is consumed from the stored state until
    // commit, so a handler that returns without committing leaves the input as it was.
    return new Reader(state(context.hostState(KEY)));
  }

  private static byte[] state(VirtualMachine vm) {
    return state(vm.hostState(KEY));
  }

  private static byte[] state(byte[] raw) {
    // Empty host state means a fresh stream: one flags byte with no flags set and no data.
    return raw.length == 0 ? new byte[1] : raw; // fresh: open, nothing delivered
  }

  /**
   * A positional reader over the stdin state.
   */
  public static final class Reader {

    private final byte[] state;

    private final int start;

    private int position;

    private Reader(byte[] state) {
      this.state = state;
      // Offset 0 holds the flags, so reading and the consumed count both start at 1.
      this.start = 1;
      this.position = 1;
    }

    /**
     * The next byte without consuming it.
     *
     * @return the byte value {@code 0..255}, or {@code -1} at the current end of input
     */
    public int peek() {
      return peek(0);
    }

    /**
     * The byte at an offset from the read position without consuming any.
     *
     * @param ahead the offset from the current position (0 is the same as {@link #peek()})
     * @return the byte value {@code 0..255}, or {@code -1} at the current end of input
     */
    public int peek(int ahead) {
      int at = position + ahead;
      return at < state.length ? state[at] & 0xFF : -1;
    }

    /**
     * Consumes and returns the next byte.
     *
     * @return the byte value {@code 0..255}, or {@code -1} at the current end of input
     */
    public int next() {
      int value = peek();
      if (value >= 0) {
        position++;
      }
      return value;
    }

    /**
     * Whether every delivered byte has been consumed.
     *
     * @return true when the reader is at the end of the current input
     */
    public boolean atEnd() {
      return position >= state.length;
    }

    /**
     * Whether end of input was declared, by closing or by an end-read mark.
     *
     * @return true when the closed or end-read flag is set
     */
    public boolean eof() {
      return (state[0] & (CLOSED | END_READ)) != 0;
    }

    /**
     * The number of bytes consumed so far.
     *
     * @return the consumed byte count
     */
    public int consumed() {
      return position - start;
    }

    /**
     * Consumes and returns the next newline-terminated line, without the terminator. A final
     * unterminated line before a declared end of input is still a line.
     *
     * @return the line text (decoded as UTF-8), or {@code null} when no complete line is
     *     available yet
     */
    public @Nullable String line() {
      int end = position;
      while (end < state.length && state[end] != '\n') {
        end++;
      }
      // Without a newline, null is returned while more input may still come, or when nothing is
      // left. With "ab" pending and end of input declared, "ab" is returned.
      if (end == state.length && (!eof() || end == position)) {
        return null;
      }
      String line = new String(state, position, end - position, StandardCharsets.UTF_8);
      // An unterminated final line has no newline to skip, so the position stops at the end of the
      // array.
      position = Math.min(end + 1, state.length);
      return line;
    }

    /**
     * Writes the consumed progress back into the virtual machine's stdin state.
     *
     * @param context the handler's syscall context
     */
    public void commit(SyscallContext context) {
      // Only the flags byte and the unread tail are kept. The next reader therefore starts at
      // offset 1 on the remaining bytes.
      byte[] next = new byte[1 + state.length - position];
      // The end-read mark is one-shot.
      next[0] = (byte) (state[0] & ~END_READ);
      System.arraycopy(state, position, next, 1, state.length - position);
      context.hostState(KEY, next);
    }
  }
}
