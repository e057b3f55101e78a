/*
 * The bracketed index of an initializer designator, whose index expression is its only child node.
 */
package telretra.lang.ast;

import telretra.lang.source.Span;

/**
 * An array-element designator: {@code [ constant-expression ]}.
 */
public record ArrayDesignator(Span span, Expression index) implements Designator {

	@Override
	public java.util.List<? extends AstNode> children() {
		return java.util.List.of(index);
	}
}
