package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** A fixed enum underlying type, such as {@code : unsigned char}. */
public record EnumTypeSpecifier(
        Span span,
        SpecifierQualifierList specifiers
) implements AstNode {
    /**
     * Its single child is the specifier-qualifier list.
     */
    @Override
    public List<? extends AstNode> children() {
        return List.of(specifiers);
    }
}
