package telretra.lang.edit;

import java.util.List;

/**
 * One outline entry of a document ({@code textDocument/documentSymbol}), with its nested entries.
 */
public record DocumentSymbol(String name, SymbolKind kind, String detail, Range range,
        Range selectionRange, List<DocumentSymbol> children)
{
    public DocumentSymbol
    {
        // Copied into an immutable list; a null element throws, and later changes to the caller's
        // list do not reach the outline.
        children = List.copyOf(children);
    }
}
