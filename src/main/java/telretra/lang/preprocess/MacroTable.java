package telretra.lang.preprocess;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** The macros defined at a point of preprocessing, by name, in definition order. */
public final class MacroTable {
  private final Map<String, MacroDefinition> byName = new LinkedHashMap<>();

  /** Defines a macro, replacing any macro of the same name. */
  public void define(MacroDefinition definition) {
    byName.remove(definition.name());
    byName.put(definition.name(), definition);
  }

  /** @return the macro named {@code name}, if it is defined */
  public Optional<MacroDefinition> lookup(String name) {
    return Optional.ofNullable(byName.get(name));
  }

  /** @return every defined macro, in definition order */
  public List<MacroDefinition> definitions() {
    return List.copyOf(byName.values());
  }

  /** Removes the macro named {@code name}, returning it, or {@code null} if none was defined. */
  @Nullable MacroDefinition undefine(String name) {
    return byName.remove(name);
  }
}
