package telretra.lang.edit;

import java.util.List;
import java.util.Map;

import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.Severity;

/**
 * One diagnostic translated to editor coordinates: the file it is reported on (the main file for
 * a diagnostic without a span), the argument map, and related locations mapped from the
 * diagnostic's notes.
 */
public record EditorDiagnostic(String path, Range range, DiagnosticCode code, Severity severity,
        Map<String, Object> arguments, List<RelatedInformation> related,
        Diagnostic diagnostic)
{
    public EditorDiagnostic
    {
        // Immutable copy; a null element throws.
        related = List.copyOf(related);
    }

    /**
     * True when this diagnostic's severity stops compilation.
     */
    public boolean isError()
    {
        // Whether this counts as an error is left entirely to the severity.
        return severity.stopsCompilation();
    }
}
