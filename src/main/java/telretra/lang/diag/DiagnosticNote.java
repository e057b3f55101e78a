package telretra.lang.diag;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import telretra.lang.source.Span;

/**
 * A supplementary note attached to a {@link Diagnostic}, e.g. a previous declaration. A note
 * carries a span, arguments and a name; its message text is resolved from the message catalog
 * under {@code <diagnostic prefix>.note.<name>}, e.g. {@code diag.e2001.note.previous}.
 *
 * @param name      the note name within the diagnostic, e.g. {@code "previous"}
 * @param span      the note's span; a span for which {@link Span#isNone()} holds has no code
 *                  location
 * @param arguments the message arguments, by name; immutable
 */
public record DiagnosticNote(String name, Span span, Map<String, Object> arguments) {

    public DiagnosticNote {
        // Copied in insertion order and wrapped unmodifiable. Unlike Diagnostic, value types are
        // not checked here.
        arguments = Collections.unmodifiableMap(new LinkedHashMap<>(arguments));
    }

    /**
     * A note with no arguments.
     *
     * @param name the note name
     * @param span the note's span
     * @return the note
     */
    public static DiagnosticNote of(String name, Span span) {
        return new DiagnosticNote(name, span, Map.of());
    }

    /**
     * The message key of this note below the given diagnostic's key prefix.
     *
     * @param code the diagnostic code the note belongs to
     * @return the note message key
     */
    public String messageKey(DiagnosticCode code) {
        // E.g. name "previous" on E2001 gives "diag.e2001.note.previous". The name is appended as
        // is.
        return code.messageKeyPrefix() + ".note." + name;
    }
}
