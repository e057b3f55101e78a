package telretra.lang.edit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A {@link LibraryIndex} over an in-memory collection of {@link LibraryFunction}s. Backed by a {@link Map}
 * keyed on function name for O(1) {@link #find(String)} lookups. Immutable once constructed; use
 * {@link #of(List)} or {@link #of(LibraryFunction...)} and {@link #plus(List)} to build one.
 */
public final class InMemoryLibraryIndex implements LibraryIndex {

    /** All functions keyed on name. */
    private final Map<String, LibraryFunction> byName;

    private final List<LibraryFunction> functions;

    private InMemoryLibraryIndex(Map<String, LibraryFunction> byName) {
        // Map.copyOf rejects null keys and values and does not keep order; listing order comes
        // from the functions field.
        this.byName = Map.copyOf(byName);
        // The values follow each name's first insertion, so a later duplicate replaces the earlier
        // function but keeps its position.
        this.functions = List.copyOf(byName.values());
    }

    /**
     * An index holding the given functions. If two share a name the last one wins (the later entry
     * overwrites the earlier in the name map).
     *
     * @param fns the functions to include; must not be {@code null}
     * @return a new index containing those functions
     */
    public static InMemoryLibraryIndex of(List<LibraryFunction> fns) {
        // A LinkedHashMap keeps the first-appearance order of names, and that order becomes the
        // order of functions().
        Map<String, LibraryFunction> map = new LinkedHashMap<>();
        for (LibraryFunction fn : fns) {
            map.put(fn.name(), fn);
        }
        return new InMemoryLibraryIndex(map);
    }

    /**
     * An index holding the given functions (varargs convenience over {@link #of(List)}).
     *
     * @param fns the functions to include; must not be {@code null}
     * @return a new index containing those functions
     */
    public static InMemoryLibraryIndex of(LibraryFunction... fns) {
        // List.of throws on a null element, so a null function fails here before any map is built.
        return of(List.of(fns));
    }

    /**
     * A new index that contains all functions of this index plus the given extra functions. If a function
     * in {@code extra} shares a name with one already present, the extra entry overwrites the original.
     *
     * @param extra functions to add; must not be {@code null}
     * @return a new index; the receiver is unchanged
     */
    public InMemoryLibraryIndex plus(List<LibraryFunction> extra) {
        // Existing functions go first and extras after, so an extra with a taken name replaces the
        // original in the original's position.
        List<LibraryFunction> merged = new ArrayList<>(functions);
        merged.addAll(extra);
        return of(merged);
    }

    @Override
    public List<LibraryFunction> functions() {
        return functions;
    }

    @Override
    public Optional<LibraryFunction> find(String name) {
        return Optional.ofNullable(byName.get(name));
    }

    @Override
    public String toString() {
        return "LibraryIndex[" + functions.size() + " functions]";
    }

}
