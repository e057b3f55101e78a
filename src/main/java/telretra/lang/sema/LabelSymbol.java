package telretra.lang.sema;

import telretra.lang.source.Span;
import telretra.lang.types.CType;
import telretra.lang.types.VoidType;

/**
 * A statement label, the target of a {@code goto}. A label that is only jumped to and never
 * defined is recorded with {@code isDefined} false.
 *
 * @param declarationIndex the index of the declaration
 * @param name the label name
 * @param span the label's name at its definition, or at the first {@code goto} naming it
 * @param isDefined whether the function body defines the label
 */
public record LabelSymbol(int declarationIndex, String name, Span span, boolean isDefined)
    implements Symbol {

  /** Labels have no type; this is {@code void}. */
  @Override
  public CType type() {
    return VoidType.VOID;
  }
}
