/*
 * Records a .member designator; traversal reaches the member Identifier as its only child.
 */
package telretra.lang.ast;

import telretra.lang.source.Span;

/**
 * A member-name designator: {@code . identifier}.
 */
public record MemberDesignator(Span span, Identifier member) implements Designator {

	@Override
	public java.util.List<? extends AstNode> children() {
		return java.util.List.of(member);
	}
}
