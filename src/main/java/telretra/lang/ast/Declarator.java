/*
 * Closed set of declarator forms: array, function, identifier, parenthesized and pointer
 * declarators.
 */
package telretra.lang.ast;

public sealed interface Declarator
        extends AstNode
        permits
        ArrayDeclarator,
        FunctionDeclarator,
        IdentifierDeclarator,
        ParenthesizedDeclarator,
        PointerDeclarator {
}
