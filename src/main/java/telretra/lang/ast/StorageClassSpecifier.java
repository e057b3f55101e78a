/*
 * A storage-class specifier node is a leaf: its kind is an enum value, so it has no children.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** A storage-class specifier. */
public record StorageClassSpecifier(Span span, StorageClass storageClass)
        implements DeclarationSpecifier {

    @Override
    public List<? extends AstNode> children() {
        return List.of();
    }
}
