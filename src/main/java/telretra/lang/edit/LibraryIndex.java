package telretra.lang.edit;

import java.util.List;
import java.util.Optional;

/**
 * The host libraries the language server can see.
 */
public interface LibraryIndex {

    /** All functions across all libraries. */
    List<LibraryFunction> functions();

    /** Look up a function by name. */
    Optional<LibraryFunction> find(String name);

    /**
     * Linear scan: the first function with this docKey wins. The result is empty when none matches
     * or when it has no summary for the locale or for "en".
     */
    default Optional<String> documentation(String docKey, String locale) {
        for (LibraryFunction function : functions()) {
            if (function.docKey().equals(docKey)) {
                return function.summary(locale);
            }
        }
        return Optional.empty();
    }

    /** A library index with no functions. */
    static LibraryIndex empty() {
        return InMemoryLibraryIndex.of(List.of());
    }
}
