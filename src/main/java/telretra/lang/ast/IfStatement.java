package telretra.lang.ast;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/**
 * An {@code if} statement: {@code if ( expr ) stmt} or {@code if ( expr ) stmt else stmt}.
 * {@code elseBranch} is {@code null} for the {@code if}-without-{@code else} form.
 */
public record IfStatement(Span span, java.util.List<AttributeSpecifier> attributes,
		Expression condition, Statement thenBranch,
		@Nullable Statement elseBranch) implements SelectionStatement {

	/** Constructs the statement, defensively copying the attribute list. */
	public IfStatement {
		attributes = java.util.List.copyOf(attributes);
	}

	@Override
	public java.util.List<? extends AstNode> children() {
		// Children are attributes, condition, then the then branch, then the else branch. The else
		// branch is null for the form without else.
		return Children.concat(attributes, Children.of(condition, thenBranch, elseBranch));
	}
}
