package telretra.content.objective;

/** The evaluated state of one objective in a {@link MissionReport}. */
public enum ObjectiveState {
  SATISFIED,
  FAILED,
  /** Not yet decidable: invariants need the VM, and function tests may not have run yet. */
  PENDING;

  /**
   * PENDING counts as not satisfied, so it blocks completion.
   */
  public boolean isSatisfied() {
    return this == SATISFIED;
  }
}
