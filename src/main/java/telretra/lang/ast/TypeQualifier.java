/*
 * Type qualifier leaf node; the qualifier itself is an enum keyword, so children is empty.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

/** A type qualifier. */
public record TypeQualifier(Span span, TypeQualifierKeyword keyword)
        implements TypeSpecifierQualifier {

    @Override
    public List<? extends AstNode> children() {
        return List.of();
    }
}
