/*
 * Initializer node whose braced entries are copied on construction and returned, in order, as its
 * children.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** Scalar or aggregate initializer surrounded by braces. */
public record BracedInitializer(
        Span span,
        List<InitializerListEntry> entries
) implements Initializer {
    public BracedInitializer {
        entries = List.copyOf(entries);
    }

    @Override
    public List<? extends AstNode> children() {
        return entries;
    }
}
