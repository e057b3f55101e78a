package telretra.lang.ast;

/**
 * An expression.
 */
public sealed interface Expression extends AstNode
		permits ConditionalExpression, BinaryExpression,
				CastExpression, PrefixIncrementExpression, PostfixIncrementExpression,
				UnaryExpression, SizeofExpression, SizeofTypeExpression, AlignofExpression, CallExpression,
				MemberExpression, SubscriptExpression, AssignmentExpression, CompoundLiteral,
				IdentifierExpression, Constant, StringLiteral, ParenthesizedExpression,
				GenericSelection, CommaExpression {
}
