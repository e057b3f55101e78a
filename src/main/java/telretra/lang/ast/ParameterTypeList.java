package telretra.lang.ast;

import telretra.lang.source.Span;

/**
 * A parameter type list: declarations plus an optional trailing {@code , ...}. At least one
 * parameter or the ellipsis is present -- a function with no parameters is spelled {@code ()},
 * the absence of the list.
 */
public record ParameterTypeList(Span span, java.util.List<ParameterDeclaration> parameters,
		boolean variadic) implements AstNode {

	/**
	 * Constructs the list, defensively copying {@code parameters}.
	 *
	 * @throws IllegalArgumentException if there are no parameters and no {@code ...}
	 */
	public ParameterTypeList {
		parameters = java.util.List.copyOf(parameters);
		// A lone ellipsis (...) passes with an empty list because variadic is true. Empty and not
		// variadic throws, since () is represented by a null list instead.
		if (parameters.isEmpty() && !variadic) {
			throw new IllegalArgumentException(
					"A parameter-type-list has a parameter or an ellipsis; () is the absence of the list");
		}
	}

	@Override
	public java.util.List<? extends AstNode> children() {
		// The ellipsis is a flag, not a node, so only the declarations are children. The list is
		// already unmodifiable from the copy.
		return parameters;
	}
}
