package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** {@code left , right}; produces both side effects and the final operand's value. */
public record CommaExpression(Span span, Expression left, Expression right) implements Expression {
    /**
     * Children keep left, then right.
     */
    @Override
    public List<? extends AstNode> children() {
        return List.of(left, right);
    }
}
