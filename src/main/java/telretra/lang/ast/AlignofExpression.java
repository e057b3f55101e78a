/*
 * An AST node for alignof applied to a type name, which is its only child.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** {@code alignof (type-name)}. */
public record AlignofExpression(Span span, TypeName typeName) implements Expression {

    @Override
    public List<? extends AstNode> children() {
        return List.of(typeName);
    }
}
