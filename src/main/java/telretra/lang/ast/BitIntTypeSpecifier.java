/*
 * Type specifier node for a bit-precise integer whose width is an expression, kept as its only
 * child.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

public record BitIntTypeSpecifier(Span span, Expression width) implements TypeSpecifier {
    @Override
    public List<? extends AstNode> children() {
        return List.of(width);
    }
}
