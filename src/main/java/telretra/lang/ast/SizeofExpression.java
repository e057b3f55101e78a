package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** {@code sizeof} applied to an expression, {@code sizeof x}. */
public record SizeofExpression(Span span, Expression operand) implements Expression {

    @Override
    public List<? extends AstNode> children() {
        // Only the operand is a child; the sizeof keyword is not a node.
        return List.of(operand);
    }
}
