package telretra.lang.blocks;

import java.util.Locale;

/** The drawer a palette entry is filed under. */
public enum PaletteCategory {
  AUTOMATON,
  CONTROL,
  OPERATORS,
  VARIABLES,
  FUNCTIONS,
  TEXT_AND_CONSOLE,
  ARRAYS_AND_POINTERS,
  MEMORY,
  TYPES,
  PREPROCESSOR,
  C_LIBRARY,
  ADVANCED,
  RAW,
  COMMENT;

  /** The stable identifier for this category, its name in lower case. */
  public String id() {
    // Locale.ROOT keeps the id stable across default locales; for example, TEXT_AND_CONSOLE gives
    // text_and_console.
    return name().toLowerCase(Locale.ROOT);
  }
}
