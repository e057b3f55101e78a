/*
 * Conditional expression node whose three children are the condition, the then branch and the else
 * branch, in that order.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

public record ConditionalExpression(
        Span span,
        Expression condition,
        Expression thenExpression,
        Expression elseExpression
) implements Expression {
    @Override
    public List<? extends AstNode> children() {
        return List.of(condition, thenExpression, elseExpression);
    }
}
