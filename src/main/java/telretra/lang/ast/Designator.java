/*
 * Closed set of designator forms: array designators and member designators.
 */
package telretra.lang.ast;

public sealed interface Designator extends AstNode permits ArrayDesignator, MemberDesignator {
}
