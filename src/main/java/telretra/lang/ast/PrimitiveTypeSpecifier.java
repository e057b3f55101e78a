package telretra.lang.ast;

import telretra.lang.source.Span;

/**
 * A primitive (single-keyword) type specifier such as {@code int}.
 */
public record PrimitiveTypeSpecifier(Span span, PrimitiveTypeKeyword keyword) implements TypeSpecifier {

	@Override
	public java.util.List<? extends AstNode> children() {
		// The keyword enum holds all the content, so this specifier is a leaf.
		return java.util.List.of();
	}
}
