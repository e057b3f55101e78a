/*
 * Keeps the source parentheses as a node whose single child is the enclosed expression.
 */
package telretra.lang.ast;

import telretra.lang.source.Span;

/**
 * A parenthesized expression, {@code ( expression )}.
 */
public record ParenthesizedExpression(Span span, Expression expression) implements Expression {

	@Override
	public java.util.List<? extends AstNode> children() {
		return java.util.List.of(expression);
	}
}
