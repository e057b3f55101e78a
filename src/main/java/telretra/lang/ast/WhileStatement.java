/*
 * While statement node; the constructor stores an unmodifiable copy of the attributes, and
 * children combines them with the condition and body.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** A while statement. */
public record WhileStatement(Span span,
        List<AttributeSpecifier> attributes,
        Expression condition,
        Statement body) implements IterationStatement {

    public WhileStatement {
        attributes = List.copyOf(attributes);
    }

    @Override
    public List<? extends AstNode> children() {
        return Children.concat(attributes, List.of(condition, body));
    }
}
