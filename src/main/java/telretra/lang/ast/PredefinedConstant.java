package telretra.lang.ast;

import telretra.lang.source.Span;

/**
 * A predefined constant: {@code false}, {@code true}, or {@code nullptr}.
 */
public record PredefinedConstant(Span span, PredefinedConstantKind kind) implements Constant {

	@Override
	public java.util.List<? extends AstNode> children() {
		// The kind enum holds all the content, so this constant has no children.
		return java.util.List.of();
	}
}
