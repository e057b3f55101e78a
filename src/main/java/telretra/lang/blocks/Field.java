package telretra.lang.blocks;

/**
 * A piece of a block's own text.
 *
 * @param role what the text is
 * @param start the start of the text
 * @param end the end of the text
 * @param text the text; always {@code end - start} long
 */
public record Field(FieldRole role, int start, int end, String text) implements Ranged {

  public Field {
    // A field is never empty, and its text must be exactly as long as its span.
    if (start < 0 || end <= start || text.length() != end - start) {
      throw new IllegalArgumentException(
          "Field " + role + " [" + start + ", " + end + ") does not hold \"" + text + "\"");
    }
  }
}
