package telretra.lang.ast;

import telretra.lang.source.Span;

/**
 * A floating-point constant, kept as its exact spelling.
 */
public record FloatingConstant(Span span, String spelling) implements Constant {

	@Override
	public java.util.List<? extends AstNode> children() {
		// A constant is a leaf; its value is not parsed and lives only in the spelling string.
		return java.util.List.of();
	}
}
