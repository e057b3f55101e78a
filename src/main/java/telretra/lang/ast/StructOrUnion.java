package telretra.lang.ast;

import java.util.Optional;

import telretra.lang.lex.Keyword;

/** The keyword of a struct or union specifier. */
public enum StructOrUnion {
    STRUCT(Keyword.STRUCT),
    UNION(Keyword.UNION);

    private final Keyword keyword;

    StructOrUnion(Keyword keyword) {
        this.keyword = keyword;
    }

    /** The keyword this kind spells. */
    public Keyword keyword() {
        return keyword;
    }

    /** Returns the kind a keyword spells, or empty for any other keyword. */
    public static Optional<StructOrUnion> of(Keyword keyword) {
        // A switch rather than a map, so a new constant needs a case here as well as in the enum.
        return switch (keyword) {
            case STRUCT -> Optional.of(STRUCT);
            case UNION -> Optional.of(UNION);
            default -> Optional.empty();
        };
    }
}
