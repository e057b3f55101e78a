package telretra.lang.sema;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.lang.types.DataLayout;
import telretra.lang.types.TagDeclaration;

/**
 * A resolved member access: the member itself and its offset within the outermost aggregate,
 * found even through anonymous members.
 *
 * @param member the resolved member
 * @param offset byte offset of the member within the outermost aggregate
 * @param bitOffset bit offset of the member as given by the data layout
 */
public record MemberPath(TagDeclaration.Member member, long offset, int bitOffset) {

    /** Resolves {@code name} within {@code aggregate}, descending into anonymous members. */
    static @Nullable MemberPath find(DataLayout layout, TagDeclaration aggregate, String name) {
        return find(layout, aggregate, name, 0L);
    }

    private static @Nullable MemberPath find(
            DataLayout layout, TagDeclaration aggregate, String name, long base) {
        // Members are tried in layout order and the first match wins, so a direct member or an
        // anonymous member listed earlier hides a same-named member found later.
        for (DataLayout.MemberLayout ml : layout.layoutOf(aggregate).members()) {
            var member = ml.member();
            if (name.equals(member.name())) {
                // The offset adds up through nesting: a member at byte 4 inside an anonymous
                // member at byte 8 gives offset 12. The bit offset is the innermost member's own,
                // not added up.
                return new MemberPath(member, base + ml.byteOffset(), ml.bitOffset());
            }
            if (member.isAnonymous()) {
                var nested = Conversions.recordTag(member.type());
                // Only complete nested aggregates are searched; incomplete ones are skipped.
                if (nested != null && nested.isComplete()) {
                    var found = find(layout, nested, name, base + ml.byteOffset());
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /** Collects the member names of {@code aggregate}; anonymous aggregates contribute their own names. */
    static void collectNames(TagDeclaration aggregate, List<String> out) {
        // This walks declared members rather than the layout, since no offsets are needed here.
        for (var member : aggregate.members()) {
            String name = member.name();
            if (name != null) {
                out.add(name);
            } else {
                var nested = Conversions.recordTag(member.type());
                if (nested != null && nested.isComplete()) {
                    collectNames(nested, out);
                }
            }
        }
    }
}
