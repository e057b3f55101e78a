package telretra.lang.diag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import telretra.lang.source.Span;

/**
 * One reported diagnostic: a code, an effective severity, a primary span, message arguments and
 * supplementary notes. The message text itself is not stored; it is produced on demand by the
 * {@link DiagnosticRenderer} from the message catalog, keyed by the code (see
 * {@link DiagnosticCode#messageKeyPrefix()}).
 *
 * <p>The {@link #severity} may differ from {@link DiagnosticCode#defaultSeverity()}.
 *
 * @param code      the code
 * @param severity  the effective severity
 * @param span      the primary span
 * @param arguments the message arguments, by name; immutable
 * @param notes     supplementary notes, in report order; immutable
 */
public record Diagnostic(DiagnosticCode code, Severity severity,
                         Span span, Map<String, Object> arguments, List<DiagnosticNote> notes) {

    /**
     * Every constructor path passes through here, including the with-methods, so the argument type
     * check and the copies always apply. List.copyOf rejects null notes, and a null argument value
     * fails the type check.
     */
    public Diagnostic {
        arguments = copyArguments(arguments);
        notes = List.copyOf(notes);
    }

    /**
     * A diagnostic with the code's default severity and no arguments or notes.
     *
     * @param code the code
     * @param span the primary span
     * @return the diagnostic
     */
    public static Diagnostic of(DiagnosticCode code, Span span) {
        // Shares the empty immutable Map.of and List.of.
        return new Diagnostic(code, code.defaultSeverity(), span, Map.of(), List.of());
    }

    /**
     * A diagnostic with the code's default severity and the given flat arguments.
     *
     * @param code            the code
     * @param span            the primary span
     * @param namesAndValues  alternating argument names (String) and values (String, Number,
     *                        Boolean or {@link Phrase})
     * @return the diagnostic
     */
    public static Diagnostic of(DiagnosticCode code, Span span, Object... namesAndValues) {
        // An odd count means the last name has no value. It is rejected before any pair is read.
        if (namesAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Arguments must be name/value pairs");
        }
        // Insertion order is kept. A repeated name keeps its first position but takes the later
        // value, e.g. "a",1,"b",2,"a",3 gives {a=3, b=2}.
        Map<String, Object> arguments = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (!(namesAndValues[i] instanceof String name)) {
                throw new IllegalArgumentException(
                        "Argument name at index " + i + " is not a string");
            }
            // Value types are not checked here; the constructor checks them.
            arguments.put(name, namesAndValues[i + 1]);
        }
        return new Diagnostic(code, code.defaultSeverity(), span, arguments, List.of());
    }

    /**
     * This diagnostic with the given effective severity.
     *
     * @param newSeverity the new severity
     * @return the adjusted diagnostic
     */
    public Diagnostic withSeverity(Severity newSeverity) {
        return new Diagnostic(code, newSeverity, span, arguments, notes);
    }

    /**
     * This diagnostic with one more argument.
     *
     * @param name  the argument name
     * @param value the argument value
     * @return the adjusted diagnostic
     */
    public Diagnostic withArgument(String name, Object value) {
        // The stored map is unmodifiable, so a copy is extended. An existing name gets the new
        // value and keeps its place.
        Map<String, Object> copy = new LinkedHashMap<>(arguments);
        copy.put(name, value);
        return new Diagnostic(code, severity, span, copy, notes);
    }

    /**
     * This diagnostic with one more supplementary note.
     *
     * @param note the note
     * @return the adjusted diagnostic
     */
    public Diagnostic withNote(DiagnosticNote note) {
        // The stored notes come from List.copyOf and cannot be added to, so a copy is extended.
        List<DiagnosticNote> copy = new ArrayList<>(notes);
        copy.add(note);
        return new Diagnostic(code, severity, span, arguments, copy);
    }

    /**
     * Whether this diagnostic stops compilation.
     *
     * @return {@code true} when the severity stops compilation
     */
    public boolean isError() {
        return severity.stopsCompilation();
    }

    /**
     * Accepts only String, Number, Boolean and Phrase values, in source order. The fresh map is
     * wrapped unmodifiable, and no other reference to it escapes.
     */
    private static Map<String, Object> copyArguments(Map<String, Object> source) {
        Map<String, Object> copy = new LinkedHashMap<>();
        source.forEach((name, value) -> {
            if (!(value instanceof String) && !(value instanceof Number)
                    && !(value instanceof Boolean) && !(value instanceof Phrase)) {
                throw new IllegalArgumentException("Argument '" + name
                        + "' must be a string, number, boolean or phrase, got "
                        + value.getClass());
            }
            copy.put(name, value);
        });
        return Collections.unmodifiableMap(copy);
    }
}
