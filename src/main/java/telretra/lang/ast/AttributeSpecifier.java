package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** One C23 attribute specifier, such as {@code [[nodiscard("message")]]}. */
public record AttributeSpecifier(Span span, List<Attribute> attributes) implements AstNode {
    /**
     * Unlike AttributeDeclaration, an empty attribute list is accepted here, as in [[ ]].
     */
    public AttributeSpecifier {
        attributes = List.copyOf(attributes);
    }

    @Override
    public List<? extends AstNode> children() {
        return attributes;
    }
}
