/*
 * Declaration node that holds only attribute specifiers; the constructor copies the list and
 * rejects an empty one.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** An empty declaration containing one or more attribute specifiers. */
public record AttributeDeclaration(Span span, List<AttributeSpecifier> attributes) implements Declaration {
    public AttributeDeclaration {
        attributes = List.copyOf(attributes);

        // The check runs on the copy, so the validated list is the one that is stored.
        if (attributes.isEmpty()) {
            throw new IllegalArgumentException("An attribute declaration needs an attribute specifier");
        }
    }

    @Override
    public List<? extends AstNode> children() {
        return attributes;
    }
}
