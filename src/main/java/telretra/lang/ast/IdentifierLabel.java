package telretra.lang.ast;

import telretra.lang.source.Span;

/**
 * A {@code goto}-target label: {@code identifier :}.
 */
public record IdentifierLabel(Span span, java.util.List<AttributeSpecifier> attributes,
		Identifier name) implements Label {

	/** Constructs the label, defensively copying the attribute list. */
	public IdentifierLabel {
		attributes = java.util.List.copyOf(attributes);
	}

	@Override
	public java.util.List<? extends AstNode> children() {
		// Attributes come before the name, as they precede the label in source.
		return Children.concat(attributes, java.util.List.of(name));
	}
}
