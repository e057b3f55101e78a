package telretra.lang.ast;

import telretra.lang.source.Span;

/**
 * A member access ({@code .}) or a member access through a pointer ({@code ->}); {@code member}
 * is the member name (not an expression).
 */
public record MemberExpression(Span span, Expression object, MemberAccessOperator operator,
		Identifier member) implements Expression {

	@Override
	public java.util.List<? extends AstNode> children() {
		// The operator is an enum, not a node, so only the object and the member name are
		// children.
		return java.util.List.of(object, member);
	}
}
