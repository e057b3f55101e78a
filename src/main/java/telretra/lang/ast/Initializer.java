package telretra.lang.ast;

/**
 * An initializer: either a single assignment expression or a braced list.
 */
public sealed interface Initializer extends AstNode
		permits ExpressionInitializer, BracedInitializer {
}
