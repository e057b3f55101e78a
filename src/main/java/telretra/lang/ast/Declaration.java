/*
 * Closed set of declaration kinds, each usable both as an external declaration and as a block
 * item.
 */
package telretra.lang.ast;

public sealed interface Declaration
        extends ExternalDeclaration, BlockItem
        permits AttributeDeclaration, SimpleDeclaration, StaticAssertDeclaration {
}
