package telretra.lang.ast;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/**
 * The function form of a declarator: the wrapped {@code inner} declarator, a {@code parameters}
 * list ({@code null} for the empty {@code ()}) and optional function-declarator
 * {@code attributes}.
 */
public record FunctionDeclarator(Span span, Declarator inner,
		@Nullable ParameterTypeList parameters,
		java.util.List<AttributeSpecifier> attributes) implements Declarator {

	/** Constructs the declarator, defensively copying the attribute list. */
	public FunctionDeclarator {
		attributes = java.util.List.copyOf(attributes);
	}

	@Override
	public java.util.List<? extends AstNode> children() {
		// Attributes follow the inner declarator and parameters. Parameters are null for (), never
		// a list with no parameters and no ellipsis, which ParameterTypeList rejects.
		return Children.concat(Children.of(inner, parameters), attributes);
	}
}
