/*
 * Node for a struct or union specifier whose constructor enforces that it names a tag, has a body,
 * or both, and that members appear only with a body.
 */
package telretra.lang.ast;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/** A struct or union specifier; it always has a tag, a body, or both. */
public record StructOrUnionSpecifier(Span span,
        StructOrUnion kind,
        List<AttributeSpecifier> attributes,
        @Nullable Identifier tag,
        boolean definition,
        List<MemberDeclaration> members) implements TypeSpecifier {

    public StructOrUnionSpecifier {
        attributes = List.copyOf(attributes);
        members = List.copyOf(members);
        // A null tag with definition false is rejected; definition true with an empty member list
        // is accepted as an empty body.
        if (tag == null && !definition) {
            throw new IllegalArgumentException("A struct or union specifier needs a tag or a body");
        }
        if (!definition && !members.isEmpty()) {
            throw new IllegalArgumentException("Members without a body");
        }
    }

    @Override
    public List<? extends AstNode> children() {
        return Children.concat(attributes, Children.of(tag), members);
    }
}
