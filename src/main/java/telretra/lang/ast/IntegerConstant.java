package telretra.lang.ast;

import telretra.lang.source.Span;

/**
 * An integer constant, kept as its exact spelling.
 */
public record IntegerConstant(Span span, String spelling) implements Constant {

	@Override
	public java.util.List<? extends AstNode> children() {
		// A leaf; the value is not parsed, only its spelling is kept.
		return java.util.List.of();
	}
}
