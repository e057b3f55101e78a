/*
 * Node for a subscript expression; children lists the array operand before the index, matching
 * source order.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** A subscripted expression, {@code a[i]}. */
public record SubscriptExpression(Span span, Expression array, Expression index)
        implements Expression {

    @Override
    public List<? extends AstNode> children() {
        return List.of(array, index);
    }
}
