package telretra.lang.diag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A diagnostic sink that records every diagnostic it is given and answers the question whether
 * compilation must stop. The collector records everything that arrives without filtering.
 */
public final class DiagnosticCollector implements DiagnosticSink {

    /**
     * Orders by source, then start, then end. The code id breaks ties, so two findings on one span
     * come out in a fixed order.
     */
    private static final Comparator<Diagnostic> BY_SPAN =
            Comparator.<Diagnostic>comparingInt(d -> d.span().sourceId())
                    .thenComparingInt(d -> d.span().start())
                    .thenComparingInt(d -> d.span().end())
                    .thenComparing(d -> d.code().id());

    private final List<Diagnostic> diagnostics = new ArrayList<>();

    /**
     * Counted on arrival from the effective severity. Diagnostics are immutable, so the count
     * cannot drift from the list.
     */
    private int errorCount;

    @Override
    public void report(Diagnostic diagnostic) {
        diagnostics.add(diagnostic);
        if (diagnostic.isError()) {
            errorCount++;
        }
    }

    /**
     * All recorded diagnostics, in report order.
     *
     * @return the unmodifiable list
     */
    public List<Diagnostic> diagnostics() {
        // A read-only view; it shows later reports too.
        return Collections.unmodifiableList(diagnostics);
    }

    /**
     * All recorded diagnostics, sorted by source and position.
     *
     * @return the unmodifiable sorted list
     */
    public List<Diagnostic> sortedBySpan() {
        // Sorting a copy leaves report order intact. List.sort is stable, so entries with equal
        // keys keep their report order.
        List<Diagnostic> sorted = new ArrayList<>(diagnostics);
        sorted.sort(BY_SPAN);
        return Collections.unmodifiableList(sorted);
    }

    /**
     * Whether any recorded diagnostic has error severity.
     *
     * @return {@code true} when compilation must stop
     */
    public boolean hasErrors() {
        return errorCount > 0;
    }

    /**
     * The number of recorded error-severity diagnostics.
     *
     * @return the error count
     */
    public int errorCount() {
        return errorCount;
    }

    /**
     * The number of recorded diagnostics of any severity.
     *
     * @return the count
     */
    public int size() {
        return diagnostics.size();
    }

    /**
     * Whether nothing has been recorded.
     *
     * @return {@code true} for an empty collector
     */
    public boolean isEmpty() {
        return diagnostics.isEmpty();
    }
}
