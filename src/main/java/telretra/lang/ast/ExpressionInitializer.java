package telretra.lang.ast;

import telretra.lang.source.Span;

/**
 * An initializer that is a single assignment expression.
 */
public record ExpressionInitializer(Span span, Expression expression) implements Initializer {

	@Override
	public java.util.List<? extends AstNode> children() {
		// The wrapped expression is the only child, so traversal goes straight to it.
		return java.util.List.of(expression);
	}
}
