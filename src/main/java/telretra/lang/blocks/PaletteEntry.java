package telretra.lang.blocks;

import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import telretra.lang.profile.LanguageFeature;

/**
 * A block from the palette: a template of C and what it needs.
 *
 * @param id the stable identifier
 * @param category the drawer it is filed under
 * @param sentenceKey a message key for the block's sentence
 * @param template the template
 * @param features the language features it needs
 * @param headers the headers its template needs
 * @param functions the functions its template uses
 * @param kind the kind of block it makes
 */
public record PaletteEntry(
    String id,
    PaletteCategory category,
    String sentenceKey,
    String template,
    Set<LanguageFeature> features,
    Set<String> headers,
    Set<String> functions,
    BlockKind kind
) {

  public PaletteEntry {
    // These copies reject null elements and cannot be modified. Their iteration order is
    // unspecified, which is why includes() sorts the headers.
    features = Set.copyOf(features);
    headers = Set.copyOf(headers);
    functions = Set.copyOf(functions);
  }

  /** The text a drop puts: the expanded template, with its {@code #include}s above it. */
  public String text() {
    // The includes come first so the headers stand above the template's code.
    return includes() + Template.expand(template);
  }

  /**
   * An {@code #include} line for each header, in sorted order. An {@code INCLUDE} entry answers
   * with nothing.
   */
  public String includes() {
    // An INCLUDE entry adds nothing here even when headers is non-empty. Otherwise TreeSet sorts
    // the headers by string order, so stdio.h precedes stdlib.h, and each line ends with a line
    // break.
    return kind == BlockKind.INCLUDE
        ? ""
        : new TreeSet<>(headers).stream()
            .map(header -> "#include <" + header + ">\n")
            .collect(Collectors.joining());
  }
}
