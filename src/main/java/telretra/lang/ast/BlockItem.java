/*
 * Closed set of node kinds that may be block items: declarations, labels and unlabeled statements.
 */
package telretra.lang.ast;

public sealed interface BlockItem
        extends AstNode
        permits Declaration, Label, UnlabeledStatement {
}
