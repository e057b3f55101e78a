package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/**
 * A {@code typeof}/{@code typeof_unqual} specifier, taking exactly one of an
 * expression or a type name.
 */
public record TypeofSpecifier(Span span,
        boolean unqualified,
        @Nullable Expression expression,
        @Nullable TypeName typeName) implements TypeSpecifier {

    public TypeofSpecifier {
        // Equal null-ness means both or neither were given; both cases are rejected, so exactly
        // one is non-null.
        if ((expression == null) == (typeName == null)) {
            throw new IllegalArgumentException("typeof takes exactly one expression or type name");
        }
    }

    @Override
    public List<? extends AstNode> children() {
        return Children.of(expression, typeName);
    }
}
