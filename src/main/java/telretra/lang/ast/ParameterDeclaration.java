package telretra.lang.ast;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/**
 * A single parameter: {@code attributes}, its {@code specifiers} (whose type may be
 * {@code void}), and an optional declarator <em>or</em> abstract-declarator, never both.
 */
public record ParameterDeclaration(Span span, java.util.List<AttributeSpecifier> attributes,
		DeclarationSpecifiers specifiers, @Nullable Declarator declarator,
		@Nullable AbstractDeclarator abstractDeclarator) implements AstNode {

	/**
	 * Constructs the parameter, defensively copying the attribute list.
	 *
	 * @throws IllegalArgumentException if both a declarator and an abstract-declarator are set
	 */
	public ParameterDeclaration {
		attributes = java.util.List.copyOf(attributes);
		// Both null is allowed, for a parameter written with specifiers alone such as void. A
		// named declarator and an abstract one together are rejected.
		if (declarator != null && abstractDeclarator != null) {
			throw new IllegalArgumentException("A parameter has at most one declarator");
		}
	}

	@Override
	public java.util.List<? extends AstNode> children() {
		// Children are attributes, then specifiers, then whichever declarator is present.
		return Children.concat(attributes, Children.of(specifiers, declarator, abstractDeclarator));
	}
}
