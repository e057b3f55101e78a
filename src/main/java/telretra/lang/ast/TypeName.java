package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/** A type name: a specifier and qualifier list with an optional abstract declarator. */
public record TypeName(Span span,
        SpecifierQualifierList specifiers,
        @Nullable AbstractDeclarator abstractDeclarator) implements AstNode {

    @Override
    public List<? extends AstNode> children() {
        // The abstract declarator is null for a bare type name such as int.
        return Children.of(specifiers, abstractDeclarator);
    }
}
