/*
 * String literal leaf node whose pieces are copied into an unmodifiable list that must hold at
 * least one piece.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** A string literal expression, kept as its written pieces. */
public record StringLiteral(Span span, List<String> pieces) implements Expression {

    public StringLiteral {
        // List.copyOf also throws on any null piece.
        pieces = List.copyOf(pieces);
        if (pieces.isEmpty()) {
            throw new IllegalArgumentException("A string literal has at least one piece");
        }
    }

    @Override
    public List<? extends AstNode> children() {
        return List.of();
    }
}
