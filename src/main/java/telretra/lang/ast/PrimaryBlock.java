package telretra.lang.ast;

/**
 * The subset of non-label statements that are <em>primary blocks</em>: a
 * {@code compound-statement} or a selection/iteration statement.
 */
public sealed interface PrimaryBlock extends UnlabeledStatement
		permits CompoundStatement, SelectionStatement, IterationStatement {
}
