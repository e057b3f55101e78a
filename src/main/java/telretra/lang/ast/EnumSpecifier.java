/*
 * Enum specifier node that covers both a reference by tag and a definition with a body. The
 * definition flag, not the enumerator list, records whether a body was written, so an empty body
 * is allowed. The children are the attributes, then the tag and underlying type when present, then
 * the enumerators.
 */
package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

public record EnumSpecifier(
        Span span,
        List<AttributeSpecifier> attributes,
        @Nullable Identifier tag,
        @Nullable EnumTypeSpecifier underlyingType,
        boolean definition,
        List<Enumerator> enumerators
) implements TypeSpecifier {
    public EnumSpecifier {
        attributes = List.copyOf(attributes);
        enumerators = List.copyOf(enumerators);

        // A reference such as enum E needs a tag, so an anonymous enum must be a definition.
        if (tag == null && !definition) {
            throw new IllegalArgumentException("An enum specifier needs a tag or a body");
        }

        // Without a body the enumerator list must be empty, so enumerators only come from
        // definitions.
        if (!definition && !enumerators.isEmpty()) {
            throw new IllegalArgumentException("Enumerators without a body");
        }
    }

    @Override
    public List<? extends AstNode> children() {
        return Children.concat(
                attributes,
                Children.of(tag, underlyingType),
                enumerators
        );
    }
}
