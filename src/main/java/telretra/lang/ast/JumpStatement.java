package telretra.lang.ast;

/**
 * A jump statement: {@code goto identifier ;}, {@code continue ;}, {@code break ;},
 * or {@code return expression? ;}.
 */
public sealed interface JumpStatement extends UnlabeledStatement
		permits GotoStatement, ContinueStatement, BreakStatement, ReturnStatement {
}
