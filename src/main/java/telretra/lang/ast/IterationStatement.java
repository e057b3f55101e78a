package telretra.lang.ast;

/**
 * An {@code iteration-statement}: {@code while}, {@code do ... while}, or {@code for}.
 */
public sealed interface IterationStatement extends PrimaryBlock
		permits WhileStatement, DoStatement, ForStatement {
}
