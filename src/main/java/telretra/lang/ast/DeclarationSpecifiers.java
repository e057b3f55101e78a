/*
 * Node for a declaration's specifiers and attribute specifiers. Both lists are copied, either may
 * be empty, and the children list the specifiers first.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** Non-empty in well-formed C, but not validated here. */
public record DeclarationSpecifiers(
        Span span,
        List<DeclarationSpecifier> specifiers,
        List<AttributeSpecifier> attributes
) implements AstNode {
    public DeclarationSpecifiers {
        specifiers = List.copyOf(specifiers);
        attributes = List.copyOf(attributes);
    }

    @Override
    public List<? extends AstNode> children() {
        return Children.concat(specifiers, attributes);
    }
}
