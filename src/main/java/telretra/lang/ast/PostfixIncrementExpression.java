package telretra.lang.ast;

import telretra.lang.source.Span;

/**
 * A postfix increment or decrement, {@code operand++} or {@code operand--}.
 */
public record PostfixIncrementExpression(Span span, Expression operand,
		IncrementOperator operator) implements Expression {

	@Override
	public java.util.List<? extends AstNode> children() {
		// The operator is an enum, not a node, so the operand is the only child.
		return java.util.List.of(operand);
	}
}
