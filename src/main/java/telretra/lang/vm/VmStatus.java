package telretra.lang.vm;

/** The execution state of a machine. */
public enum VmStatus {
  /** Still able to execute, including when paused by a cycle limit. */
  RUNNING,
  /** The program exited normally. */
  HALTED,
  /** A managed fault stopped execution. */
  FAULTED,
  /**
   * DebugSession.run treats this like any other non-running status and returns at once.
   */
  SUSPENDED
}
