package telretra.lang.ast;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/**
 * The function form of an abstract declarator (for {@code sizeof(int (void))} and the like).
 */
public record FunctionAbstractDeclarator(Span span, @Nullable AbstractDeclarator inner,
		@Nullable ParameterTypeList parameters,
		java.util.List<AttributeSpecifier> attributes) implements AbstractDeclarator {

	/** Constructs the declarator, defensively copying the attribute list. */
	public FunctionAbstractDeclarator {
		attributes = java.util.List.copyOf(attributes);
	}

	@Override
	public java.util.List<? extends AstNode> children() {
		// Attributes come last here, after the inner declarator and parameters, because they
		// follow the parameter list in source.
		return Children.concat(Children.of(inner, parameters), attributes);
	}
}
