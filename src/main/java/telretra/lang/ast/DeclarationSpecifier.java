/*
 * Closed set of the kinds that can appear among declaration specifiers: function, storage-class
 * and TypeSpecifierQualifier nodes.
 */
package telretra.lang.ast;

public sealed interface DeclarationSpecifier
        extends AstNode
        permits FunctionSpecifier, StorageClassSpecifier, TypeSpecifierQualifier {
}
