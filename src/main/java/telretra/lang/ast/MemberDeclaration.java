package telretra.lang.ast;

/**
 * A member declaration in a struct or union: either a {@link SimpleMemberDeclaration}
 * or a {@link StaticAssertDeclaration}.
 */
public sealed interface MemberDeclaration extends AstNode
		permits SimpleMemberDeclaration, StaticAssertDeclaration {
}
