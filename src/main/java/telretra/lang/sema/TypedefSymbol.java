package telretra.lang.sema;

import telretra.lang.source.Span;
import telretra.lang.types.CType;

/**
 * A typedef name.
 *
 * @param declarationIndex the index of the declaration
 * @param name the typedef name
 * @param type the aliased type
 * @param span the extent of the declaration
 */
public record TypedefSymbol(int declarationIndex, String name, CType type, Span span)
    implements Symbol {}
