package telretra.lang.ast;

/**
 * An abstract declarator: a declarator without a name, as in a type name (C17 6.7.7).
 */
public sealed interface AbstractDeclarator extends AstNode
		permits ArrayAbstractDeclarator, FunctionAbstractDeclarator, ParenthesizedAbstractDeclarator,
		PointerAbstractDeclarator {
}
