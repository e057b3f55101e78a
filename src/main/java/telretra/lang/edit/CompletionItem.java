package telretra.lang.edit;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * One completion candidate.
 *
 * @param label the shown and matched text
 * @param kind the candidate category
 * @param detail a type or declaration summary, or the empty string
 * @param insertText what accepting the item inserts
 * @param insertTextFormat whether {@code insertText} carries snippet syntax
 * @param docKey the stable resolver key for documentation, or null
 * @param lockedCount for a {@link #isLockedSummary() locked summary}, how many withheld
 *     candidates matched the prefix
 */
public record CompletionItem(
    String label,
    CompletionKind kind,
    String detail,
    String insertText,
    InsertTextFormat insertTextFormat,
    @Nullable String docKey,
    int lockedCount) {

  /** A plain insertable candidate whose insert text is its label. */
  public static CompletionItem plain(String label, CompletionKind kind, String detail) {
    // Plain items insert exactly their label and never carry a documentation key.
    return new CompletionItem(label, kind, detail, label, InsertTextFormat.PLAIN_TEXT, null, 0);
  }

  /** A plain insertable candidate carrying a documentation key. */
  public static CompletionItem documented(
      String label, CompletionKind kind, String detail, String docKey) {
    return new CompletionItem(label, kind, detail, label, InsertTextFormat.PLAIN_TEXT, docKey, 0);
  }

  /** A snippet candidate: {@code label} is shown, {@code snippet} is inserted. */
  public static CompletionItem snippet(String label, String detail, String snippet) {
    return new CompletionItem(label, CompletionKind.SNIPPET, detail, snippet,
        InsertTextFormat.SNIPPET, null, 0);
  }

  /** The locked summary item counting features withheld by the active profile. */
  public static CompletionItem lockedSummary(int count) {
    // The summary has an empty label and inserts nothing. Only `lockedCount` is meaningful.
    return new CompletionItem("", CompletionKind.LOCKED_SUMMARY, "", "",
        InsertTextFormat.PLAIN_TEXT, null, count);
  }

  /** The stable resolver key for this candidate's documentation, or empty when it has none. */
  public Optional<String> documentation() {
    return Optional.ofNullable(docKey);
  }

  public boolean isLockedSummary() {
    return kind == CompletionKind.LOCKED_SUMMARY;
  }
}
