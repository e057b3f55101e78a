package telretra.lang.diag;

import telretra.lang.source.Span;

/**
 * Receives {@link Diagnostic}s from the compiler passes. Collecting diagnostics, e.g. into a
 * {@link DiagnosticCollector}, lets one run report several errors instead of stopping at the
 * first. A sink never decides whether compilation continues; that question is answered by
 * {@link DiagnosticCollector#hasErrors()}.
 */
@FunctionalInterface
public interface DiagnosticSink {

    /**
     * Accepts one diagnostic.
     *
     * @param diagnostic the diagnostic to report
     */
    void report(Diagnostic diagnostic);

    /**
     * Reports a diagnostic with the code's default severity, no notes and no arguments.
     *
     * @param code the code
     * @param span the primary span
     */
    default void report(DiagnosticCode code, Span span) {
        // Fixed arity wins over the varargs overload, so a call with just code and span lands
        // here.
        report(Diagnostic.of(code, span));
    }

    /**
     * Reports a diagnostic with the code's default severity and the given arguments.
     *
     * @param code    the code
     * @param span    the primary span
     * @param details alternating argument names and values, see {@link Diagnostic#of}
     */
    default void report(DiagnosticCode code, Span span, Object... details) {
        // The pair rules of Diagnostic.of apply. An odd count or a non-string name throws from
        // this call.
        report(Diagnostic.of(code, span, details));
    }

    /**
     * A sink that discards everything.
     *
     * @return the discarding sink
     */
    static DiagnosticSink discarding() {
        // Nothing is kept, so no error count is available to anyone who reports here.
        return diagnostic -> {
        };
    }
}
