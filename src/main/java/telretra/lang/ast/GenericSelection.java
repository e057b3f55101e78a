package telretra.lang.ast;

import telretra.lang.source.Span;

/**
 * A generic selection: {@code _Generic ( assignment-expression , generic-assoc-list )}.
 */
public record GenericSelection(Span span, Expression controllingExpression,
		java.util.List<GenericAssociation> associations) implements Expression {

	/** Constructs the selection, defensively copying the association list. */
	public GenericSelection {
		// A null association in the list makes List.copyOf throw NullPointerException.
		associations = java.util.List.copyOf(associations);
	}

	@Override
	public java.util.List<? extends AstNode> children() {
		// The controlling expression comes first, then the arms in their source order.
		return Children.concat(java.util.List.of(controllingExpression), associations);
	}
}
