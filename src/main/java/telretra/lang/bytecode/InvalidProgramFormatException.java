package telretra.lang.bytecode;

import java.io.IOException;

/** Thrown when bytes are not a valid program. */
public final class InvalidProgramFormatException extends IOException {
  private static final long serialVersionUID = 1L;

  /** Creates the checked format failure. */
  public InvalidProgramFormatException(final String message) {
    super(message);
  }
}
