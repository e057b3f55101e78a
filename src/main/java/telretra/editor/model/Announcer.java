package telretra.editor.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The editor's bounded narration queue: wording lives at the edges, so this
 * carries whatever message type the screen resolves to.
 *
 * <p>Overflow drops the weakest priority first (newest within a priority):
 * a faulted run outlives a keystroke, but a burst of keystrokes must never
 * crowd out the fault.
 */
public final class Announcer<T> {
  /** Enough for a burst of focus moves plus a fault, without unbounded growth. */
  static final int CAP = 8;

  // Ordinal order is priority order: FAULT announces above a PAUSE's topic.
  @SuppressWarnings("PMD.UncommentedEnum")
  public enum Priority {
    /** An error diagnostic or a fault-class run outcome. */
    FAULT,
    /** A run paused or resumed. */
    PAUSE,
    /** A gesture's effect: an edit, a placement, a selection state. */
    STEP,
    /** A focus move through the code. */
    FOCUS,
    /** Everything else worth saying. */
    INFO
  }

  /** One queued message. */
  private record Entry<T>(Priority priority, T message) { }

  /**
   * Holds at most CAP entries between calls; say grows it to CAP + 1 for a moment, then trims it
   * back.
   */
  private final List<Entry<T>> queue = new ArrayList<>();

  /** Queues a message without blocking; the newest of the weakest priority yields. */
  public void say(Priority priority, T message) {
    // The new entry is added before trimming, so it can be the one dropped: with eight FAULT
    // entries queued, a ninth FAULT evicts itself.
    this.queue.add(new Entry<>(priority, message));
    if (this.queue.size() > CAP) {
      // Newest entry of the weakest priority present. Entries never reorder
      // (say appends; take removes), so queue order is arrival order and the
      // latest index at the weakest priority is the newest at it.
      int worst = 0;
      for (int index = 1; index < this.queue.size(); index++) {
        Priority candidate = this.queue.get(index).priority();
        // The >= lets later entries win ties, so the newest entry at the weakest priority is
        // chosen.
        if (candidate.compareTo(this.queue.get(worst).priority()) >= 0) {
          worst = index;
        }
      }
      this.queue.remove(worst);
    }
  }

  /** The next message to announce, strongest priority first, oldest within. */
  public Optional<T> take() {
    if (this.queue.isEmpty()) {
      return Optional.empty();
    }
    int best = 0;
    for (int index = 1; index < this.queue.size(); index++) {
      // The strict < keeps the earliest entry on ties, so equal priorities come out in arrival
      // order.
      if (this.queue.get(index).priority().compareTo(
          this.queue.get(best).priority()) < 0) {
        best = index;
      }
    }
    return Optional.of(this.queue.remove(best).message());
  }
}
