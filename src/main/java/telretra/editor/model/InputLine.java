package telretra.editor.model;

import java.util.Optional;

/**
 * The console's one-line input field: the text typed so far and whether it has focus. A
 * submitted line is handed out and the field is cleared.
 */
public final class InputLine {
  /** The longest line the field takes, as far as one terminal input line carries. */
  public static final int MAX_CHARS = 256;

  private final StringBuilder text = new StringBuilder();
  private boolean focused;

  /** The text typed so far. */
  public String text() {
    return text.toString();
  }

  public boolean focused() {
    return focused;
  }

  public void setFocused(boolean focused) {
    this.focused = focused;
  }

  /** Appends {@code c}, unless the line is full. */
  public void type(char c) {
    if (text.length() < MAX_CHARS) {
      text.append(c);
    }
  }

  /** Removes the last character, if any. */
  public void backspace() {
    if (!text.isEmpty()) {
      text.setLength(text.length() - 1);
    }
  }

  /** Hands out the line and clears the field; empty when nothing was typed. */
  public Optional<String> submit() {
    if (text.isEmpty()) {
      return Optional.empty();
    }
    String line = text.toString();
    text.setLength(0);
    return Optional.of(line);
  }
}
