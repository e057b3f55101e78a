package telretra.lang.ast;

import telretra.lang.source.Span;

/**
 * A function definition: {@code attributes}, declaration-specifiers, a declarator, and then the
 * body.
 */
public record FunctionDefinition(Span span, java.util.List<AttributeSpecifier> attributes,
		DeclarationSpecifiers specifiers, Declarator declarator, CompoundStatement body)
		implements ExternalDeclaration {

	/** Constructs the definition, defensively copying the attribute list. */
	public FunctionDefinition {
		attributes = java.util.List.copyOf(attributes);
	}

	@Override
	public java.util.List<? extends AstNode> children() {
		// Children are in source order: leading attributes, then specifiers, then declarator, then
		// the body.
		return Children.concat(attributes, java.util.List.of(specifiers, declarator, body));
	}
}
