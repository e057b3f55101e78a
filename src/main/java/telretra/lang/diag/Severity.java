package telretra.lang.diag;

/**
 * How serious a diagnostic is.
 */
public enum Severity {

  NOTE,

  WARNING,

  ERROR;

  /**
   * Whether a diagnostic of this severity halts the pipeline; only errors do.
   */
  public boolean stopsCompilation() {
    // NOTE and WARNING never stop the pipeline.
    return this == ERROR;
  }
}
