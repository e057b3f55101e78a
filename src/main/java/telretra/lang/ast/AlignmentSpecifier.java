package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/**
 * An alignment specifier, {@code alignas(type-name)} or {@code alignas(constant-expression)}:
 * exactly one of {@code typeName} and {@code expression} is present.
 */
public record AlignmentSpecifier(Span span, @Nullable TypeName typeName, @Nullable Expression expression)
        implements TypeSpecifierQualifier {

    @Override
    public List<? extends AstNode> children() {
        return Children.of(typeName, expression);
    }
}
