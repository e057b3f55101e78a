/*
 * Designation node holding its designators in order; construction copies the list and rejects an
 * empty one.
 */
package telretra.lang.ast;

import java.util.List;

import telretra.lang.source.Span;

public record Designation(Span span, List<Designator> designators) implements AstNode {
    public Designation {
        designators = List.copyOf(designators);

        // Because an empty list throws IllegalArgumentException, children never returns an empty
        // list.
        if (designators.isEmpty()) {
            throw new IllegalArgumentException("A designation has at least one designator");
        }
    }

    @Override
    public List<? extends AstNode> children() {
        return designators;
    }
}
