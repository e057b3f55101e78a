package telretra.lang.edit;

/**
 * What a symbol names.
 */
public enum SymbolKind {
    /**
     * Reordering constants changes ordinal() and the natural ordering.
     */
    VARIABLE, PARAMETER, FUNCTION, LIBRARY_FUNCTION, TYPEDEF, ENUM_CONSTANT, LABEL,
    STRUCT, UNION, ENUM, MEMBER, MACRO
}
