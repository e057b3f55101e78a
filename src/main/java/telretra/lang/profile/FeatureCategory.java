package telretra.lang.profile;

/// Coarse grouping for feature flags.
public enum FeatureCategory {

  STATEMENT,
  DECLARATION,
  TYPE,
  EXPRESSION,
  PREPROCESSING,
  PROGRAM;

  /// Whether a flag in this category corresponds to AST syntax, i.e. it is
  /// neither a preprocessing nor a program-level flag.
  public boolean isSyntactic() {
    // Any new category counts as syntactic unless it is excluded here.
    return this != PREPROCESSING && this != PROGRAM;
  }
}
