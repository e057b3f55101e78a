package telretra.lang.ast;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/**
 * The pointer form of an abstract declarator: {@code attributes}, {@code qualifiers}, and an
 * optional wrapped abstract declarator {@code inner}.
 */
public record PointerAbstractDeclarator(Span span, java.util.List<AttributeSpecifier> attributes,
		java.util.List<TypeQualifier> qualifiers,
		@Nullable AbstractDeclarator inner) implements AbstractDeclarator {

	/** Constructs the declarator, defensively copying the attribute and qualifier lists. */
	public PointerAbstractDeclarator {
		attributes = java.util.List.copyOf(attributes);
		qualifiers = java.util.List.copyOf(qualifiers);
	}

	@Override
	public java.util.List<? extends AstNode> children() {
		// Children are attributes, then qualifiers, then the optional inner declarator. Inner is
		// null for a bare * with nothing after it.
		return Children.concat(attributes, qualifiers, Children.of(inner));
	}
}
