package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/**
 * The specifier and qualifier list of a struct member or a type name; it holds
 * type specifiers, type qualifiers and alignment specifiers only.
 */
public record SpecifierQualifierList(Span span,
        List<TypeSpecifierQualifier> specifiers,
        List<AttributeSpecifier> attributes) implements AstNode {

    public SpecifierQualifierList {
        // Copying makes the record immutable and rejects null lists or null elements.
        specifiers = List.copyOf(specifiers);
        attributes = List.copyOf(attributes);
    }

    @Override
    public List<? extends AstNode> children() {
        // Children list every specifier first, then every attribute.
        return Children.concat(specifiers, attributes);
    }
}
