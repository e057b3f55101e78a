package telretra.lang.ast;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/**
 * A member declarator: {@code declarator? bit-field-width?}, at least one. A declarator with a
 * width is a bit-field; one without a width is a plain member.
 */
public record MemberDeclarator(Span span, @Nullable Declarator declarator,
		@Nullable Expression bitFieldWidth) implements AstNode {

	/**
	 * Constructs the declarator.
	 *
	 * @throws IllegalArgumentException if neither a declarator nor a width is present
	 */
	public MemberDeclarator {
		// A lone width is an unnamed bit-field such as : 3, and a bare declarator is a plain
		// member. Having neither is rejected.
		if (declarator == null && bitFieldWidth == null) {
			throw new IllegalArgumentException(
					"A member declarator needs a declarator or a width");
		}
	}

	/**
	 * Returns {@code true} for a bit-field (a width is present).
	 *
	 * @return whether this is a bit-field
	 */
	public boolean isBitField() {
		// Named and unnamed members with a width both count as bit-fields.
		return bitFieldWidth != null;
	}

	@Override
	public java.util.List<? extends AstNode> children() {
		return Children.of(declarator, bitFieldWidth);
	}
}
