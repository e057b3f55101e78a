/*
 * Jump statement node carrying only attribute specifiers, which are copied on construction and
 * serve as its children.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

public record ContinueStatement(Span span, List<AttributeSpecifier> attributes) implements JumpStatement {
    public ContinueStatement {
        attributes = List.copyOf(attributes);
    }

    @Override
    public List<? extends AstNode> children() {
        return attributes;
    }
}
