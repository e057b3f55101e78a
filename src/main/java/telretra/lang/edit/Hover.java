package telretra.lang.edit;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.lang.sema.Linkage;
import telretra.lang.sema.StorageDuration;

/**
 * The result of a hover query: the thing under the cursor, the {@linkplain #range() range} where the
 * hovered identifier sits, its {@linkplain #name() name} and its {@linkplain #kind() kind}.
 */
public sealed interface Hover permits Hover.SymbolHover, Hover.MemberHover, Hover.MacroHover, Hover.TagHover {

    Range range();

    String name();

    SymbolKind kind();

    /** A hovered variable or function with its rendered declaration and optional details. */
    record SymbolHover(Range range, String name, SymbolKind kind, String declaration,
            @Nullable StorageDuration storageDuration, @Nullable Linkage linkage, @Nullable Location definition,
            @Nullable String header, @Nullable String docKey, @Nullable String constantValue) implements Hover {

        /**
         * This returns the recorded doc key itself, not documentation text, and is empty when no
         * key was recorded.
         */
        public Optional<String> documentation() {
            return Optional.ofNullable(docKey);
        }

        public Optional<Location> declaredAt() {
            return Optional.ofNullable(definition);
        }
    }

    /** A hovered struct/union member with its byte offset in the enclosing record. */
    record MemberHover(Range range, String name, String declaration, String record, long byteOffset,
            @Nullable Location definition) implements Hover {

        /**
         * The kind is fixed rather than a record component, so a member hover always reports
         * MEMBER.
         */
        @Override
        public SymbolKind kind() {
            return SymbolKind.MEMBER;
        }
    }

    /** A hovered macro; the parameter list is copied on construction. */
    record MacroHover(Range range, String name, boolean functionLike, List<String> parameters, String expansion,
            @Nullable Location definition) implements Hover {

        public MacroHover {
            // List.copyOf makes the stored list unmodifiable and throws on a null list or a null
            // element.
            parameters = List.copyOf(parameters);
        }

        @Override
        public SymbolKind kind() {
            return SymbolKind.MACRO;
        }

        /** The macro rendered as its {@code #define} line. */
        public String defineLine() {
            // For example, name MAX, parameters a and b, and expansion "a" give "#define MAX(a, b)
            // a"; a function-like macro with no parameters renders as "MAX()".
            String head = functionLike ? name + "(" + String.join(", ", parameters) + ")" : name;
            // An empty expansion adds no trailing space, so an object-like FOO renders as "#define
            // FOO".
            return expansion.isEmpty() ? "#define " + head : "#define " + head + " " + expansion;
        }
    }

    /** A hovered tag with its layout and member names; the name list is copied on construction. */
    record TagHover(Range range, String name, SymbolKind kind, boolean complete, long size, int alignment,
            List<String> memberNames, @Nullable Location definition) implements Hover {

        public TagHover {
            // List.copyOf makes the stored name list unmodifiable and throws on a null list or a
            // null element.
            memberNames = List.copyOf(memberNames);
        }
    }

}
