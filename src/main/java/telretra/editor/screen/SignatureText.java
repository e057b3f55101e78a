package telretra.editor.screen;

import java.util.List;

import telretra.lang.edit.SignatureHelp;

/**
 * Splits a signature label so the active parameter can be drawn highlighted.
 */
public final class SignatureText {

    /** One run of the label; {@code active} marks the parameter being typed. */
    public record Span(String text, boolean active) {}

    private SignatureText() {}

    /**
     * The label cut around the active parameter. When there is no active parameter or it cannot be
     * found in the label, the whole label comes back as one plain span.
     */
    public static List<Span> spans(SignatureHelp help) {
        SignatureHelp.SignatureInformation signature = help.signature();
        String label = signature.label();
        int active = help.activeParameter();
        // This also covers a signature with no parameters.
        if (active < 0 || active >= signature.parameters().size()) {
            return List.of(new Span(label, false));
        }
        // With no '(' indexOf gives -1, so the search starts at 0.
        int from = label.indexOf('(') + 1;
        // Skip past every earlier parameter, so a repeated name marks the right occurrence.
        for (int i = 0; i < active; i++) {
            // For "f(a, a)" with active 1, the first a is found at 2 and from moves to 3, so the
            // next search finds the a at 5.
            from = label.indexOf(signature.parameters().get(i).label(), from);
            if (from < 0) {
                return List.of(new Span(label, false));
            }
            from += signature.parameters().get(i).label().length();
        }
        SignatureHelp.ParameterInformation parameter = signature.parameters().get(active);
        int start = label.indexOf(parameter.label(), from);
        if (start < 0) {
            return List.of(new Span(label, false));
        }
        int end = start + parameter.label().length();
        // The outer spans can be empty strings, for example the last one when the parameter ends
        // the label.
        return List.of(
                new Span(label.substring(0, start), false),
                new Span(label.substring(start, end), true),
                new Span(label.substring(end), false));
    }
}
