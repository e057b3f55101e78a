package telretra.lang.ast;

import telretra.lang.source.Span;

/**
 * A prefix increment or decrement, {@code ++operand} or {@code --operand}.
 */
public record PrefixIncrementExpression(Span span, IncrementOperator operator,
		Expression operand) implements Expression {

	@Override
	public java.util.List<? extends AstNode> children() {
		// The operator is an enum, not a node, so the operand is the only child.
		return java.util.List.of(operand);
	}
}
