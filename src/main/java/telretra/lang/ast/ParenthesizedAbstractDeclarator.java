/*
 * Abstract declarator in parentheses, whose only child is the wrapped inner declarator.
 */
package telretra.lang.ast;

import telretra.lang.source.Span;

/**
 * A parenthesized abstract declarator.
 */
public record ParenthesizedAbstractDeclarator(Span span,
		AbstractDeclarator inner) implements AbstractDeclarator {

	@Override
	public java.util.List<? extends AstNode> children() {
		// List.of throws if inner is null.
		return java.util.List.of(inner);
	}
}
