package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** An assignment, simple or compound: {@code target operator value}. */
public record AssignmentExpression(Span span, Expression target, AssignmentOperator operator, Expression value)
        implements Expression {

    @Override
    public List<? extends AstNode> children() {
        return List.of(target, value);
    }
}
