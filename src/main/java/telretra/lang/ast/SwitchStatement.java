/*
 * Switch statement node; its constructor stores an unmodifiable copy of the attributes, and
 * children combines them with the controlling expression and body.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** A switch statement. */
public record SwitchStatement(Span span,
        List<AttributeSpecifier> attributes,
        Expression controllingExpression,
        Statement body) implements SelectionStatement {

    public SwitchStatement {
        attributes = List.copyOf(attributes);
    }

    @Override
    public List<? extends AstNode> children() {
        return Children.concat(attributes, List.of(controllingExpression, body));
    }
}
