package telretra.lang.ast;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/**
 * The array form of an abstract declarator: an optional {@code element} declarator followed by
 * {@code [qualifiers static size]}, or {@code [*]} for an unspecified variable length.
 */
public record ArrayAbstractDeclarator(Span span, @Nullable AbstractDeclarator element,
		java.util.List<TypeQualifier> qualifiers, boolean staticSize, @Nullable Expression size,
		boolean unspecifiedVariableLength,
		java.util.List<AttributeSpecifier> attributes) implements AbstractDeclarator {

	/** Constructs the declarator, defensively copying the qualifier and attribute lists. */
	public ArrayAbstractDeclarator {
		qualifiers = java.util.List.copyOf(qualifiers);
		attributes = java.util.List.copyOf(attributes);
	}

	@Override
	public java.util.List<? extends AstNode> children() {
		return Children.concat(Children.of(element), qualifiers, Children.of(size), attributes);
	}
}
