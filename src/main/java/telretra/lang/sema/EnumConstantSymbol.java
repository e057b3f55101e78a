package telretra.lang.sema;

import telretra.lang.source.Span;
import telretra.lang.types.EnumType;

/** An enumeration constant. */
public record EnumConstantSymbol(int declarationIndex, String name, long value, EnumType type, Span span) implements Symbol {}
