package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/** A {@code static_assert} declaration, with or without a message. */
public record StaticAssertDeclaration(Span span, Expression condition,
        @Nullable StringLiteral message) implements Declaration, MemberDeclaration {

    @Override
    public List<? extends AstNode> children() {
        // The message is null when the assertion is written without one.
        return Children.of(condition, message);
    }
}
