package telretra.lang.ast;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/**
 * An enumeration constant: {@code identifier attribute-specifier-sequence? (= expression)?}.
 */
public record Enumerator(Span span, Identifier name,
		java.util.List<AttributeSpecifier> attributes, @Nullable Expression value) implements AstNode {

	/** Constructs an enumerator, defensively copying the attribute list. */
	public Enumerator {
		// List.copyOf makes the list unmodifiable and throws NullPointerException on a null list
		// or element, so later edits to the caller's list never reach the node.
		attributes = java.util.List.copyOf(attributes);
	}

	@Override
	public java.util.List<? extends AstNode> children() {
		// Children follow source order: the name, then its attributes, then the optional value.
		return Children.concat(java.util.List.of(name), attributes, Children.of(value));
	}
}
