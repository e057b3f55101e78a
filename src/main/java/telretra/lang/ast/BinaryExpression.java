/*
 * Expression node for a binary operator applied to two operands; only the operands are children,
 * since the operator is an enum.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

public record BinaryExpression(
        Span span,
        Expression left,
        BinaryOperator operator,
        Expression right
) implements Expression {
    @Override
    public List<? extends AstNode> children() {
        return List.of(left, right);
    }
}
