package telretra.lang.ast;

import telretra.lang.source.Span;

/**
 * A function specifier ({@code inline}/{@code _Noreturn}) -- a {@link
 * telretra.lang.ast.DeclarationSpecifier} in {@link DeclarationSpecifiers} but not in
 * {@link telretra.lang.ast.SpecifierQualifierList}.
 */
public record FunctionSpecifier(Span span, FunctionSpecifierKeyword keyword)
		implements DeclarationSpecifier {

	@Override
	public java.util.List<? extends AstNode> children() {
		// The keyword enum holds all the content, so this specifier has no child nodes.
		return java.util.List.of();
	}
}
