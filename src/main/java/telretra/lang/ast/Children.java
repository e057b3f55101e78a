/*
 * Helpers that build immutable child lists for nodes: of keeps its non-null arguments in order,
 * and concat joins lists in order.
 */
package telretra.lang.ast;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

final class Children {
    private Children() {
    }

    static List<AstNode> of(@Nullable AstNode... nodes) {
        List<AstNode> result = new ArrayList<>(nodes.length);

        for (AstNode node : nodes) {
            if (node != null) {
                result.add(node);
            }
        }

        return List.copyOf(result);
    }

    @SafeVarargs
    static List<AstNode> concat(List<? extends AstNode>... parts) {
        List<AstNode> result = new ArrayList<>();

        // A null element inside any part makes List.copyOf throw NullPointerException.
        for (List<? extends AstNode> part : parts) {
            result.addAll(part);
        }

        return List.copyOf(result);
    }
}
