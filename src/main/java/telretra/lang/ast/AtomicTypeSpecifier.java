/*
 * Type specifier node that wraps a single type name, which is its only child.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

public record AtomicTypeSpecifier(Span span, TypeName typeName) implements TypeSpecifier {
    @Override
    public List<? extends AstNode> children() {
        return List.of(typeName);
    }
}
