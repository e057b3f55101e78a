package telretra.lang.ast;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/**
 * One arm of a generic selection: {@code type-name? : expression}; a {@code null} type name is a
 * {@code default} association.
 */
public record GenericAssociation(Span span, @Nullable TypeName typeName,
		Expression result) implements AstNode {

	/**
	 * Returns {@code true} for a {@code default} association.
	 *
	 * @return whether there is no type name
	 */
	public boolean isDefault() {
		return typeName == null;
	}

	@Override
	public java.util.List<? extends AstNode> children() {
		// The type name comes before the result, as in type-name : expression. It is null for a
		// default arm.
		return Children.of(typeName, result);
	}
}
