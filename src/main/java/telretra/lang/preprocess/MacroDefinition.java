package telretra.lang.preprocess;

import java.util.List;

import telretra.lang.lex.Token;
import telretra.lang.source.Span;

/**
 * A macro: object-like or function-like, with its parameters and replacement list.
 *
 * @param name the macro's name
 * @param functionLike whether the macro takes arguments
 * @param parameters the named parameters, without the {@code ...} of a variadic macro
 * @param variadic whether the parameter list ends in {@code ...}
 * @param replacement the replacement list as written
 * @param span the definition, from the name through the end of the replacement list;
 *     {@link Span#NONE} for a predefined macro
 * @param builtin whether the macro is predefined rather than defined by a {@code #define}
 */
public record MacroDefinition(
    String name,
    boolean functionLike,
    List<String> parameters,
    boolean variadic,
    List<Token> replacement,
    Span span,
    boolean builtin) {

  public MacroDefinition {
    parameters = List.copyOf(parameters);
    replacement = List.copyOf(replacement);
  }

  /** A predefined object-like macro. */
  static MacroDefinition predefined(String name, List<Token> replacement) {
    return new MacroDefinition(name, false, List.of(), false, replacement, Span.NONE, true);
  }

  /** @return whether the macro takes arguments */
  public boolean isFunctionLike() {
    return functionLike;
  }

  /**
   * Whether {@code other} defines the same macro: same parameters and the same replacement list,
   * white-space separation included.
   */
  boolean sameAs(MacroDefinition other) {
    if (functionLike != other.functionLike
        || variadic != other.variadic
        || !parameters.equals(other.parameters)
        || replacement.size() != other.replacement.size()) {
      return false;
    }
    for (var i = 0; i < replacement.size(); i++) {
      var mine = replacement.get(i);
      var theirs = other.replacement.get(i);
      if (!mine.text().equals(theirs.text())
          || i > 0 && mine.has(Token.LEADING_WHITESPACE) != theirs.has(Token.LEADING_WHITESPACE)) {
        return false;
      }
    }
    return true;
  }
}
