package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** A character constant, kept as its exact source spelling. */
public record CharacterConstant(Span span, String spelling) implements Constant {
    /**
     * No value is computed from the spelling, so this is a leaf.
     */
    @Override
    public List<? extends AstNode> children() {
        return List.of();
    }
}
