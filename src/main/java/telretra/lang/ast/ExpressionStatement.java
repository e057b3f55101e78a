package telretra.lang.ast;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/**
 * An expression evaluated for its value or side effect. A {@code null} expression is the
 * <em>null statement</em> {@code ;}.
 *
 * <p>{@code attributes} are {@code [[attribute]]} specifiers applied to the statement; only a
 * statement with an expression may carry them. (An attribute-{@code declaration}, {@code [[...]];},
 * is a different production and a {@code telretra.lang.ast.AttributeDeclaration}.)
 */
public record ExpressionStatement(Span span, java.util.List<AttributeSpecifier> attributes,
		@Nullable Expression expression) implements UnlabeledStatement {

	/**
	 * Constructs the statement, defensively copying {@code attributes}.
	 *
	 * @throws IllegalArgumentException if a null expression carries attributes
	 */
	public ExpressionStatement {
		// Copy first so the check below reads the node's own list, not one the caller can still
		// change.
		attributes = java.util.List.copyOf(attributes);
		// A bare semicolon may not carry attributes; only a statement with an expression can.
		if (expression == null && !attributes.isEmpty()) {
			throw new IllegalArgumentException("An attributed expression statement needs an"
					+ " expression (use AttributeDeclaration)");
		}
	}

	/**
	 * Returns {@code true} for the null statement {@code ;}.
	 *
	 * @return whether there is no expression
	 */
	public boolean isNullStatement() {
		return expression == null;
	}

	@Override
	public java.util.List<? extends AstNode> children() {
		// Attributes come before the expression, matching where they are written in source.
		return Children.concat(attributes, Children.of(expression));
	}
}
