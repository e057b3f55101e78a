package telretra.lang.ast;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/**
 * A {@code for} loop: {@code for ( decl-or-expr ; expr? ; expr? ) body}. At most one of
 * {@code initDeclaration}/{@code initExpression} may be present; both {@code null} is the empty
 * first clause.
 */
public record ForStatement(Span span, java.util.List<AttributeSpecifier> attributes,
		@Nullable Declaration initDeclaration, @Nullable Expression initExpression,
		@Nullable Expression condition, @Nullable Expression step, Statement body)
		implements IterationStatement {

	/**
	 * Constructs the loop, defensively copying {@code attributes}.
	 *
	 * @throws IllegalArgumentException if both an initializing declaration and expression are set
	 */
	public ForStatement {
		attributes = java.util.List.copyOf(attributes);
		// Both clauses null is allowed, as in for (;;). Only having both set is rejected.
		if (initDeclaration != null && initExpression != null) {
			throw new IllegalArgumentException(
					"The first clause of for is a declaration or an expression");
		}
	}

	@Override
	public java.util.List<? extends AstNode> children() {
		// Children follow the header: attributes, the init clause, condition, step, then body. At
		// most one of the two init children is set.
		return Children.concat(attributes,
				Children.of(initDeclaration, initExpression, condition, step, body));
	}
}
