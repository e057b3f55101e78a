/*
 * Maps each storage class to the keyword that spells it and back: the constructor stores the
 * keyword, and a lookup table built once from all constants answers keyword-to-class queries.
 */
package telretra.lang.ast;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import telretra.lang.lex.Keyword;

/** A storage class. */
public enum StorageClass {
    AUTO(Keyword.AUTO),
    CONSTEXPR(Keyword.CONSTEXPR),
    EXTERN(Keyword.EXTERN),
    REGISTER(Keyword.REGISTER),
    STATIC(Keyword.STATIC),
    THREAD_LOCAL(Keyword.THREAD_LOCAL),
    TYPEDEF(Keyword.TYPEDEF);

    /**
     * Built from values() when the class initializes; toUnmodifiableMap throws if two constants
     * shared a keyword, so each keyword maps to at most one class.
     */
    private static final Map<Keyword, StorageClass> BY_KEYWORD =
            Stream.of(StorageClass.values())
                    .collect(Collectors.toUnmodifiableMap(StorageClass::keyword,
                            Function.identity()));

    private final Keyword keyword;

    StorageClass(Keyword keyword) {
        this.keyword = keyword;
    }

    /** The keyword this class spells. */
    public Keyword keyword() {
        return keyword;
    }

    /** Returns the class a keyword spells, or empty for any other keyword. */
    public static Optional<StorageClass> of(Keyword keyword) {
        // A keyword absent from the map gives null from get, which ofNullable turns into empty.
        return Optional.ofNullable(BY_KEYWORD.get(keyword));
    }
}
