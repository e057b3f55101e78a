/*
 * Cast expression node whose two children are the target type name and then the operand.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

public record CastExpression(Span span, TypeName typeName, Expression operand) implements Expression {
    @Override
    public List<? extends AstNode> children() {
        return List.of(typeName, operand);
    }
}
