package telretra.lang.source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Owns all source files and assigns their ids.
 *
 * <p>Front ends and tooling register sources here by path; everything downstream carries spans and
 * asks the manager for text and line information. The manager is not thread-safe.
 */
public final class SourceManager {

    /**
     * Each file sits at the index equal to its id, which is what get(int) relies on.
     */
    private final List<SourceFile> files = new ArrayList<>();
    /**
     * Insertion-ordered and kept in step with files; one entry per path.
     */
    private final Map<String, SourceFile> byPath = new LinkedHashMap<>();

    /** Registers a source file and returns it. Paths must be unique. */
    public SourceFile add(String path, String text) {
        // Duplicates are rejected before anything is mutated, so a failed add leaves both
        // collections unchanged.
        if (byPath.containsKey(path)) {
            throw new IllegalArgumentException("A source file named '" + path + "' is already registered");
        }
        // The id is the current count, so ids are dense and start at 0 in registration order.
        SourceFile file = new SourceFile(files.size(), path, text);
        files.add(file);
        byPath.put(path, file);
        return file;
    }

    /** Returns the file with the given id. */
    public SourceFile get(int id) {
        // Also rejects NO_ID, so asking for the file of Span.NONE throws here.
        if (id < 0 || id >= files.size()) {
            throw new IllegalArgumentException("No source file with id " + id);
        }
        return files.get(id);
    }

    /** Returns the file registered with the given path, if any. */
    public Optional<SourceFile> find(String path) {
        return Optional.ofNullable(byPath.get(path));
    }

    /** Returns the file that the span points into. */
    public SourceFile fileOf(Span span) {
        return get(span.sourceId());
    }

    /** Returns the exact text of the span. */
    public String textOf(Span span) {
        return fileOf(span).textOf(span);
    }

    /** Returns all registered files in registration (id) order. */
    public List<SourceFile> files() {
        // A read-only view rather than a copy, so later additions show through it.
        return Collections.unmodifiableList(files);
    }
}
