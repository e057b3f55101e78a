package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/**
 * An identifier used as a tag, member, declarator name, or label.
 *
 * <p>Deliberately <em>not</em> an {@link Expression}: an identifier there is a primary expression,
 * while the grammar also uses identifiers as non-expression names (the name after {@code typedef},
 * the label of {@code goto}, the tag of a {@code struct}, the name declared by a declarator). No
 * single AST node should stand for both, so this standalone record is the name itself.
 */
public record Identifier(Span span, String name) implements AstNode {

	@Override
	public List<? extends AstNode> children() {
		// A name is a leaf with no children; the string is its only content.
		return List.of();
	}
}
