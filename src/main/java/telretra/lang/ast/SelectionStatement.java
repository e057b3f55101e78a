package telretra.lang.ast;

/**
 * A selection statement: {@code if} or {@code switch}.
 */
public sealed interface SelectionStatement extends PrimaryBlock
		permits IfStatement, SwitchStatement {
}
