package telretra.lang.ast;

import java.util.List;

import telretra.lang.lex.Token;
import telretra.lang.source.Span;

/** A balanced attribute argument clause, retaining its exact lexical tokens. */
public record AttributeArgumentClause(Span span, List<Token> tokens) implements AstNode {
    /**
     * Stored as an unmodifiable copy, and a null token throws. Tokens are not nodes, so there are
     * no children.
     */
    public AttributeArgumentClause {
        tokens = List.copyOf(tokens);
    }

    @Override
    public List<? extends AstNode> children() {
        return List.of();
    }
}
