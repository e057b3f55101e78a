package telretra.lang.ast;

import telretra.lang.source.Span;

/**
 * The pointer form of a declarator: {@code attributes}, {@code qualifiers}, and the wrapped
 * {@code inner} declarator.
 */
public record PointerDeclarator(Span span, java.util.List<AttributeSpecifier> attributes,
		java.util.List<TypeQualifier> qualifiers, Declarator inner) implements Declarator {

	/** Constructs the declarator, defensively copying the attribute and qualifier lists. */
	public PointerDeclarator {
		attributes = java.util.List.copyOf(attributes);
		qualifiers = java.util.List.copyOf(qualifiers);
	}

	@Override
	public java.util.List<? extends AstNode> children() {
		// Unlike the abstract form, inner is required here, so a pointer declarator always wraps
		// another declarator.
		return Children.concat(attributes, qualifiers, java.util.List.of(inner));
	}
}
