package telretra.lang.edit;

import java.util.List;

/**
 * The completions for one position.
 *
 * @param replaceRange the range a presentation client replaces with the chosen item's insert text
 * @param items the candidates group by group, each group ranked with prefix matches first, then
 *     substrings, then subsequences; a locked summary comes last when present
 */
public record CompletionList(Range replaceRange, List<CompletionItem> items) {

  public CompletionList {
    // This copies the list so the record is immutable. `List.copyOf` rejects null items.
    items = List.copyOf(items);
  }

  /** An empty list anchored at {@code position}. */
  public static CompletionList empty(Position position) {
    return new CompletionList(Range.at(position), List.of());
  }

  public boolean isEmpty() {
    return items.isEmpty();
  }

  /** How many candidates the profile withheld for this prefix, from the locked summary item. */
  public int lockedCount() {
    // This relies on the summary being last. Any other last item comes from a factory that sets
    // `lockedCount` to 0.
    return items.isEmpty() ? 0 : items.getLast().lockedCount();
  }

  /** The real (non-summary) candidate labels in ranking order. */
  public List<String> labels() {
    // The locked summary is excluded because its label is empty.
    return items.stream().filter(item -> !item.isLockedSummary()).map(CompletionItem::label).toList();
  }
}
