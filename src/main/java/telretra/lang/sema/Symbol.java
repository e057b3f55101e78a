package telretra.lang.sema;

import telretra.lang.source.Span;
import telretra.lang.types.CType;

/**
 * A symbol declared in a translation unit.
 *
 * <p>Symbols are the identities by which an identifier use refers to its declaration. Every
 * symbol records the {@linkplain #declarationIndex() index of its declaration}.
 *
 * @see VariableSymbol#isDefinition()
 * @see Linkage
 */
public sealed interface Symbol
    permits VariableSymbol,
        FunctionSymbol,
        TypedefSymbol,
        EnumConstantSymbol,
        LabelSymbol {
  /** Returns the index of this symbol's declaration. */
  int declarationIndex();

  /** Returns the name under which the symbol is declared. */
  String name();

  /** Returns the type of the symbol. */
  CType type();

  /** Returns the extent of the symbol's declaration. */
  Span span();
}
