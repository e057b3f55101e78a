package telretra.lang.preprocess;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/// Immutable preprocessor configuration. Host-defined predefined macros and
/// deterministic built-ins make builds reproducible. The standard allows
/// `__TIME__` and `__DATE__` to vary; Telretra pins both to fixed constants
/// (`Jan  1 2000` and `00:00:00`). Use {@link #withDateAndTime} to supply
/// real values.
public record PreprocessorOptions(Map<String, String> predefinedMacros, int includeDepthLimit, String date, String time,
    int expansionDepthLimit, long expansionTokenLimit, int includeBudget) {

  /// Maximum nesting depth of active `#include`s.
  public static final int DEFAULT_INCLUDE_DEPTH_LIMIT = 200;

  /// Deterministic `__DATE__` default.
  public static final String DEFAULT_DATE = "Jan  1 2000";

  /// Deterministic `__TIME__` default.
  public static final String DEFAULT_TIME = "00:00:00";

  /// Maximum expansion nesting depth.
  public static final int DEFAULT_EXPANSION_DEPTH_LIMIT = 512;

  /// Maximum tokens produced by macro replacement in one preprocessing run.
  public static final long DEFAULT_EXPANSION_TOKEN_LIMIT = 4_000_000L;

  /// Maximum completed `#include`s per preprocessing run.
  public static final int DEFAULT_INCLUDE_BUDGET = 1000;

  /// Maximum combined character length of all text added by `#include`s in
  /// one preprocessing run.
  public static final int INCLUDED_TEXT_BUDGET = 128 * 1024;

  /**
   * Every withX copy passes through here, so a zero or negative limit throws wherever it comes
   * from. The date and time strings are stored as given.
   */
  public PreprocessorOptions {
    if (includeDepthLimit <= 0 || expansionDepthLimit <= 0 || expansionTokenLimit <= 0 || includeBudget <= 0) {
      throw new IllegalArgumentException("Limits must be positive");
    }
    // Copies the map so later changes by the caller don't leak in, and keeps insertion order. A
    // null map throws.
    predefinedMacros = Collections.unmodifiableMap(new LinkedHashMap<>(predefinedMacros));
  }

  /**
   * Pinned date and time and no predefined macros, so identical input gives identical output.
   */
  public static PreprocessorOptions defaults() {
    return new PreprocessorOptions(Map.of(), DEFAULT_INCLUDE_DEPTH_LIMIT, DEFAULT_DATE, DEFAULT_TIME,
      DEFAULT_EXPANSION_DEPTH_LIMIT, DEFAULT_EXPANSION_TOKEN_LIMIT, DEFAULT_INCLUDE_BUDGET);
  }

  /// A copy with one additional predefined object-like macro (`name` →
  /// `replacement` token spelling), e.g. `TELRETRA` → `1`.
  public PreprocessorOptions withPredefinedMacro(String name, String replacement) {
    // The stored map is unmodifiable, so edits go to a copy. Re-adding an existing name replaces
    // its spelling but keeps its original position.
    Map<String, String> macros = new LinkedHashMap<>(predefinedMacros);
    macros.put(name, replacement);
    return new PreprocessorOptions(macros, includeDepthLimit, date, time, expansionDepthLimit, expansionTokenLimit,
      includeBudget);
  }

  public PreprocessorOptions withIncludeDepthLimit(int limit) {
    return new PreprocessorOptions(predefinedMacros, limit, date, time, expansionDepthLimit, expansionTokenLimit,
      includeBudget);
  }

  /**
   * Both limits must be positive, or the constructor throws.
   */
  public PreprocessorOptions withExpansionLimits(int depthLimit, long tokenLimit) {
    return new PreprocessorOptions(predefinedMacros, includeDepthLimit, date, time, depthLimit, tokenLimit,
      includeBudget);
  }

  public PreprocessorOptions withDateAndTime(String newDate, String newTime) {
    return new PreprocessorOptions(predefinedMacros, includeDepthLimit, newDate, newTime, expansionDepthLimit,
      expansionTokenLimit, includeBudget);
  }

}
