package telretra.lang.ast;

import telretra.lang.source.Span;

/**
 * A {@code goto identifier ;} statement.
 */
public record GotoStatement(Span span, java.util.List<AttributeSpecifier> attributes,
		Identifier label) implements JumpStatement {

	/** Constructs the statement, defensively copying {@code attributes}. */
	public GotoStatement {
		attributes = java.util.List.copyOf(attributes);
	}

	@Override
	public java.util.List<? extends AstNode> children() {
		// Attributes precede the label name, as in [[attr]] goto name;.
		return Children.concat(attributes, java.util.List.of(label));
	}
}
