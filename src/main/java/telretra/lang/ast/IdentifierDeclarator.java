package telretra.lang.ast;

import telretra.lang.source.Span;

/**
 * The identifier form of a declarator: a {@code name} and optional declarator
 * {@code attributes}.
 */
public record IdentifierDeclarator(Span span, Identifier name,
		java.util.List<AttributeSpecifier> attributes) implements Declarator {

	/** Constructs the declarator, defensively copying the attribute list. */
	public IdentifierDeclarator {
		attributes = java.util.List.copyOf(attributes);
	}

	@Override
	public java.util.List<? extends AstNode> children() {
		// The name comes first, then the attributes that follow it in the declarator.
		return Children.concat(java.util.List.of(name), attributes);
	}
}
