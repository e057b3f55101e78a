/*
 * Call expression node whose children put the callee first and then the arguments in order, so
 * f(a, b) yields f, a, b.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

public record CallExpression(
        Span span,
        Expression callee,
        List<Expression> arguments
) implements Expression {
    public CallExpression {
        arguments = List.copyOf(arguments);
    }

    @Override
    public List<? extends AstNode> children() {
        return Children.concat(List.of(callee), arguments);
    }
}
