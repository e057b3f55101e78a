package telretra.common.quest;

import java.util.Collection;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * What a player has finished.
 *
 * <p>Both sets hold string identifiers - {@link telretra.content.model.Quest}'s
 * id and its {@link telretra.content.model.Quest#codex()} references - so the
 * value needs no content lookup.
 *
 * @param done quests completed, in natural string order.
 * @param codex entries read, in natural string order.
 */
public record QuestState(SortedSet<String> done, SortedSet<String> codex) {
    /**
     * It is built through the constructor, so its sets are unmodifiable and one instance can be
     * shared.
     */
    private static final QuestState EMPTY = new QuestState(new TreeSet<>(), new TreeSet<>());

  /**
   * Copies both sets into sorted, unmodifiable sets, so no caller can change
   * a state after the fact; changes go through {@link #with}.
   */
  public QuestState {
    // A null set or a null element throws here, since TreeSet rejects null under natural ordering.
    done = sorted(done);
    codex = sorted(codex);
  }

  /** The shared empty state. */
  public static QuestState empty() {
    return EMPTY;
  }

  /** Whether a quest is done. */
  public boolean done(final String quest) {
    return done.contains(quest);
  }

  /** A copy with a quest done and its entries read - the caller's untouched. */
  public QuestState with(final String quest, final Collection<String> codex) {
    // Adding a quest already done, or entries already read, gives an equal state.
    final var doneNow = new TreeSet<String>(done);
    doneNow.add(quest);
    final var codexNow = new TreeSet<>(this.codex);
    codexNow.addAll(codex);
    return new QuestState(doneNow, codexNow);
  }

  private static SortedSet<String> sorted(final Collection<String> strings) {
    final var copy = new TreeSet<String>();
    copy.addAll(strings);
    return Collections.unmodifiableSortedSet(copy);
  }
}
