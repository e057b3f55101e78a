/*
 * Attribute node with an optional prefix, a name and optional arguments; its child list leaves out
 * whichever optional parts are null.
 */
package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/** One attribute inside an attribute specifier. */
public record Attribute(
        Span span,
        @Nullable Identifier prefix,
        Identifier name,
        @Nullable AttributeArgumentClause arguments
) implements AstNode {
    @Override
    public List<? extends AstNode> children() {
        return Children.of(prefix, name, arguments);
    }
}
