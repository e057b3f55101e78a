package telretra.lang.ast;

import telretra.lang.source.Span;

/**
 * A simple declaration: optional {@code attributes}, {@code specifiers}, and a possibly empty
 * list of {@code declarators} (empty for {@code struct point;}).
 */
public record SimpleDeclaration(Span span, java.util.List<AttributeSpecifier> attributes,
		DeclarationSpecifiers specifiers,
		java.util.List<InitDeclarator> declarators) implements Declaration {

	/** Constructs the declaration, defensively copying the attribute and declarator lists. */
	public SimpleDeclaration {
		attributes = java.util.List.copyOf(attributes);
		// An empty declarators list is allowed, for declarations such as struct point; that only
		// declare a tag.
		declarators = java.util.List.copyOf(declarators);
	}

	@Override
	public java.util.List<? extends AstNode> children() {
		// Children are in source order: attributes, then specifiers, then each init-declarator.
		return Children.concat(attributes, java.util.List.of(specifiers), declarators);
	}
}
