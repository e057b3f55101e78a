/*
 * Block statement node; both lists are copied on construction, and the children give the attribute
 * specifiers before the block items, keeping order within each.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** A braced block of block items. */
public record CompoundStatement(
        Span span,
        List<AttributeSpecifier> attributes,
        List<BlockItem> items
) implements PrimaryBlock {
    public CompoundStatement {
        attributes = List.copyOf(attributes);
        items = List.copyOf(items);
    }

    @Override
    public List<? extends AstNode> children() {
        return Children.concat(attributes, items);
    }
}
