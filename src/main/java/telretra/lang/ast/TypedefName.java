package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** A typedef name used as a type specifier. */
public record TypedefName(Span span, String name) implements TypeSpecifier {

    /**
     * A leaf: the name is a plain string, not an Identifier node.
     */
    @Override
    public List<? extends AstNode> children() {
        return List.of();
    }
}
