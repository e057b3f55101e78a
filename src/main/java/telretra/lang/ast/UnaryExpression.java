/*
 * Node applying one unary operator to a single operand, which is its only child.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** A unary operator expression. */
public record UnaryExpression(Span span, UnaryOperator operator, Expression operand)
        implements Expression {

    @Override
    public List<? extends AstNode> children() {
        return List.of(operand);
    }
}
