package telretra.lang.diag;

/**
 * The pipeline stage in which a diagnostic is emitted.
 */
public enum Phase {

  LEXICAL,

  PREPROCESSING,

  SYNTAX,

  SEMANTIC,

  GATING,

  LOWERING,

  RUNTIME,

  EDITING,;
}
