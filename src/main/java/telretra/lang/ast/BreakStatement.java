/*
 * Jump statement node carrying only attribute specifiers, which are copied on construction and
 * serve as its children.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

public record BreakStatement(Span span, List<AttributeSpecifier> attributes) implements JumpStatement {
    public BreakStatement {
        attributes = List.copyOf(attributes);
    }

    @Override
    public List<? extends AstNode> children() {
        return attributes;
    }
}
