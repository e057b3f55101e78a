package telretra.lang.ast;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/**
 * A declarator together with an optional {@link Initializer}.
 */
public record InitDeclarator(Span span, Declarator declarator,
		@Nullable Initializer initializer) implements AstNode {

	@Override
	public java.util.List<? extends AstNode> children() {
		// The declarator comes first, then the initializer, which is null when no = part is
		// written.
		return Children.of(declarator, initializer);
	}
}
