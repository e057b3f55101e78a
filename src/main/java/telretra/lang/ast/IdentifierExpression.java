package telretra.lang.ast;

import telretra.lang.source.Span;

/**
 * An identifier used as a primary expression.
 */
public record IdentifierExpression(Span span, String name) implements Expression {

	@Override
	public java.util.List<? extends AstNode> children() {
		// The name is held as a plain string rather than an Identifier, so there are no child
		// nodes.
		return java.util.List.of();
	}
}
