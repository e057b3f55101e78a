package telretra.lang.ast;

import telretra.lang.source.Span;

/**
 * A simple member declaration: {@code attributes}, then a specifier-qualifier-list, then
 * zero-or-more member declarators, terminated by {@code ;}.
 */
public record SimpleMemberDeclaration(Span span, java.util.List<AttributeSpecifier> attributes,
		SpecifierQualifierList specifiers,
		java.util.List<MemberDeclarator> declarators) implements MemberDeclaration {

	/** Constructs the declaration, defensively copying the attribute and declarator lists. */
	public SimpleMemberDeclaration {
		attributes = java.util.List.copyOf(attributes);
		// Declarators may be empty. Each member declarator still needs a declarator or a width, as
		// MemberDeclarator enforces.
		declarators = java.util.List.copyOf(declarators);
	}

	@Override
	public java.util.List<? extends AstNode> children() {
		// Children are in source order: attributes, then the specifier-qualifier-list, then each
		// member declarator.
		return Children.concat(attributes, java.util.List.of(specifiers), declarators);
	}
}
