/*
 * Compound literal expression node whose children list the storage-class specifiers first, then
 * the type name, then the braced initializer. Only the specifier list is copied, because the other
 * parts are single nodes.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

public record CompoundLiteral(
        Span span,
        List<StorageClassSpecifier> storageClassSpecifiers,
        TypeName typeName,
        BracedInitializer initializer
) implements Expression {
    public CompoundLiteral {
        storageClassSpecifiers = List.copyOf(storageClassSpecifiers);
    }

    @Override
    public List<? extends AstNode> children() {
        return Children.concat(storageClassSpecifiers, List.of(typeName, initializer));
    }
}
