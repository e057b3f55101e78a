/*
 * Do statement node whose children give the attribute specifiers, then the body, then the
 * condition, which is the order they are written in.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

public record DoStatement(
        Span span,
        List<AttributeSpecifier> attributes,
        Statement body,
        Expression condition
) implements IterationStatement {
    public DoStatement {
        attributes = List.copyOf(attributes);
    }

    @Override
    public List<? extends AstNode> children() {
        return Children.concat(attributes, List.of(body, condition));
    }
}
