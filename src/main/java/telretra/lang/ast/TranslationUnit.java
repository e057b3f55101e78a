package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** The root node, a sequence of external declarations. */
public record TranslationUnit(Span span, List<ExternalDeclaration> declarations)
        implements AstNode {

    public TranslationUnit {
        declarations = List.copyOf(declarations);
    }

    @Override
    public List<? extends AstNode> children() {
        // Returned as is; the constructor already stored an unmodifiable copy.
        return declarations;
    }
}
