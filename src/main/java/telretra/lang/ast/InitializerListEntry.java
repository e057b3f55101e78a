package telretra.lang.ast;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/**
 * An entry of a braced initializer: an optional designation followed by an initializer. The
 * designation is {@code null} for a plain (positional) entry.
 */
public record InitializerListEntry(Span span, @Nullable Designation designation,
		Initializer initializer) implements AstNode {

	@Override
	public java.util.List<? extends AstNode> children() {
		// The designation comes before the initializer. It is null for a positional entry.
		return Children.of(designation, initializer);
	}
}
