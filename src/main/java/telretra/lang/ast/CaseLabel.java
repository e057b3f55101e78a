/*
 * Case label node whose children list the attribute specifiers before the case value expression.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

public record CaseLabel(
        Span span,
        List<AttributeSpecifier> attributes,
        Expression value
) implements Label {
    public CaseLabel {
        attributes = List.copyOf(attributes);
    }

    @Override
    public List<? extends AstNode> children() {
        return Children.concat(attributes, List.of(value));
    }
}
