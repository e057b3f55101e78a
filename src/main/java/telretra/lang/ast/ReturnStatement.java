package telretra.lang.ast;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/**
 * A {@code return} statement: {@code return expr? ;}.
 */
public record ReturnStatement(Span span, java.util.List<AttributeSpecifier> attributes,
		@Nullable Expression value) implements JumpStatement {

	/** Constructs the statement, defensively copying {@code attributes}. */
	public ReturnStatement {
		attributes = java.util.List.copyOf(attributes);
	}

	@Override
	public java.util.List<? extends AstNode> children() {
		// Attributes come first, then the value, which is null for a bare return;.
		return Children.concat(attributes, Children.of(value));
	}
}
