/*
 * Declarator in parentheses; children returns just the wrapped inner declarator.
 */
package telretra.lang.ast;

import telretra.lang.source.Span;

/**
 * A declarator wrapped in parentheses.
 */
public record ParenthesizedDeclarator(Span span, Declarator inner) implements Declarator {

	@Override
	public java.util.List<? extends AstNode> children() {
		return java.util.List.of(inner);
	}
}
