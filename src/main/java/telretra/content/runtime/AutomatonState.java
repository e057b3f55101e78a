package telretra.content.runtime;

/**
 * Only RUNNABLE gets slices; HALTED, FAULTED and OVERHEATED are terminal, and BLOCKED is not.
 */
public enum AutomatonState {
  /** Eligible for a CPU slice. */
  RUNNABLE,
  /** Waiting on a pending multi-tick action. */
  BLOCKED,
  /** Program returned normally. */
  HALTED,
  /** Program faulted. */
  FAULTED,
  /** The watchdog stopped a program that made no progress. */
  OVERHEATED;

  public boolean isRunnable() {
    return this == RUNNABLE;
  }

  public boolean isTerminal() {
    return this == HALTED || this == FAULTED || this == OVERHEATED;
  }
}
