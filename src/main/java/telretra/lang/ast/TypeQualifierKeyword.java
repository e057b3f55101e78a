package telretra.lang.ast;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import telretra.lang.lex.Keyword;

/** The keyword of a type qualifier. */
public enum TypeQualifierKeyword {
    CONST(Keyword.CONST),
    RESTRICT(Keyword.RESTRICT),
    VOLATILE(Keyword.VOLATILE),
    ATOMIC(Keyword.ATOMIC);

    /**
     * Built from values(), so two constants sharing a keyword would fail class initialisation with
     * a duplicate-key error.
     */
    private static final Map<Keyword, TypeQualifierKeyword> BY_KEYWORD =
            Stream.of(TypeQualifierKeyword.values())
                    .collect(Collectors.toUnmodifiableMap(TypeQualifierKeyword::keyword,
                            Function.identity()));

    private final Keyword keyword;

    TypeQualifierKeyword(Keyword keyword) {
        this.keyword = keyword;
    }

    /** The keyword this qualifier spells. */
    public Keyword keyword() {
        return keyword;
    }

    /** Returns the qualifier a keyword spells, or empty for any other keyword. */
    public static Optional<TypeQualifierKeyword> of(Keyword keyword) {
        // A keyword with no qualifier gives empty, never null.
        return Optional.ofNullable(BY_KEYWORD.get(keyword));
    }
}
