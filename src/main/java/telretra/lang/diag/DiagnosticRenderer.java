package telretra.lang.diag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telretra.lang.source.LineColumn;
import telretra.lang.source.LineMap;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;

/**
 * The text renderer for {@link Diagnostic}s. Output consists of a header line with the code and
 * the message title resolved from the catalog, a right-aligned location {@code path:position},
 * the affected source line with marker carets, supplementary notes with their own marker spans,
 * and the labelled explanation, hint and codex lines when present.
 *
 * <p>The renderer only builds strings; it performs no I/O itself.
 */
public final class DiagnosticRenderer {

    /** The catalog keys of the generated label words. */
    private static final String LABEL_EXPLANATION = "diag.label.explanation";
    private static final String LABEL_HINT = "diag.label.hint";
    private static final String LABEL_CODEX = "diag.label.codex";
    private static final String LABEL_NOTE = "diag.label.note";

    private static final int LABEL_GAP = 2;

    private final SourceManager sources;

    private final MessageResolver messages;

    private final int width;

    /**
     * Creates a renderer.
     *
     * @param sources  the source manager the spans refer to
     * @param messages the catalog resolver for the localized texts
     * @param width    the conceptual output width for right-aligning locations, at least 40
     */
    public DiagnosticRenderer(SourceManager sources, MessageResolver messages, int width) {
        // Rejected here so that the header layout always has room to right-align a location.
        if (width < 40) {
            throw new IllegalArgumentException("Width must be at least 40, got " + width);
        }
        this.sources = sources;
        this.messages = messages;
        this.width = width;
    }

    /**
     * Creates a renderer with a default width of 80 columns.
     *
     * @param sources  the source manager
     * @param messages the catalog resolver
     */
    public DiagnosticRenderer(SourceManager sources, MessageResolver messages) {
        this(sources, messages, 80);
    }

    /**
     * Renders one diagnostic as text.
     *
     * @param diagnostic the diagnostic
     * @return the text to print
     */
    public String render(Diagnostic diagnostic) {
        StringBuilder out = new StringBuilder();
        String prefix = diagnostic.code().messageKeyPrefix();
        // With no catalog entry the raw key is shown, e.g. "diag.e0001.title", so a gap in the
        // catalog is still visible.
        String title = resolve(prefix + ".title", diagnostic.arguments()).orElse(prefix + ".title");
        String head = "[" + diagnostic.code().id() + "] " + title;
        out.append(head);
        if (!diagnostic.span().isNone()) {
            String location = locationOf(diagnostic.span());
            // At least one space always separates title and location. With width 80, a
            // 30-character head and a 12-character location, the gap is 38 and the location ends
            // at column 80. A longer head pushes the line past the width.
            int gap = Math.max(1, width - head.length() - location.length());
            out.append(" ".repeat(gap)).append(location);
        }
        out.append('\n');

        int gutter = gutterWidth(diagnostic);
        appendSnippet(out, diagnostic.span(), '^', gutter);

        for (DiagnosticNote note : diagnostic.notes()) {
            String noteLabel = resolve(LABEL_NOTE, Map.of()).orElse("note");
            String noteText = resolve(note.messageKey(diagnostic.code()),
                    note.arguments()).orElse(note.messageKey(diagnostic.code()));
            // Indented past the gutter so the note stands apart from the numbered source lines.
            out.append(" ".repeat(gutter + 1)).append("= ").append(noteLabel)
                    .append(": ").append(noteText);
            if (!note.span().isNone()) {
                out.append(" (").append(locationOf(note.span())).append(')');
            }
            out.append('\n');
            // Notes are marked with '~' so their snippets differ from the primary '^' markers.
            appendSnippet(out, note.span(), '~', gutter);
        }

        // Labelled lines: the texts start in one column, a fixed gap after the longest label.
        List<String[]> labelled = new ArrayList<>();
        resolve(prefix + ".explanation", diagnostic.arguments())
                .ifPresent(text -> labelled.add(
                        new String[]{label(LABEL_EXPLANATION, "Explanation"), text}));
        resolve(prefix + ".hint", diagnostic.arguments())
                .ifPresent(text -> labelled.add(new String[]{label(LABEL_HINT, "Hint"), text}));
        resolve(prefix + ".codex", diagnostic.arguments())
                .ifPresent(text -> labelled.add(new String[]{label(LABEL_CODEX, "Codex"), text}));
        // E.g. "Explanation" (11) and "Hint" (4) give 13, so both texts start at column 13. With
        // no labelled lines this is 2 and nothing is printed.
        int labelWidth = labelled.stream().mapToInt(pair -> pair[0].length()).max().orElse(0)
                + LABEL_GAP;
        for (String[] pair : labelled) {
            out.append(pair[0]).append(" ".repeat(labelWidth - pair[0].length()))
                    .append(pair[1]).append('\n');
        }
        return out.toString();
    }

    /**
     * Renders all diagnostics in the order of the given list, separated by blank lines.
     *
     * @param diagnostics the diagnostics
     * @return the text to print
     */
    public String renderAll(List<Diagnostic> diagnostics) {
        StringBuilder out = new StringBuilder();
        for (Diagnostic diagnostic : diagnostics) {
            // The separator goes only between entries. Each rendered diagnostic already ends in
            // '\n', so this yields one blank line.
            if (!out.isEmpty()) {
                out.append('\n');
            }
            out.append(render(diagnostic));
        }
        return out.toString();
    }

    private Optional<String> resolve(String key, Map<String, Object> arguments) {
        return messages.resolve(key, arguments);
    }

    private String label(String key, String fallback) {
        return resolve(key, Map.of()).orElse(fallback);
    }

    private String locationOf(Span span) {
        // The location always uses the span's start, even when the span runs over several lines.
        SourceFile file = sources.fileOf(span);
        LineColumn position = file.lineMap().positionOf(span.start());
        return file.path() + ":" + position;
    }

    private int gutterWidth(Diagnostic diagnostic) {
        int maxLine = lineOf(diagnostic.span());
        for (DiagnosticNote note : diagnostic.notes()) {
            maxLine = Math.max(maxLine, lineOf(note.span()));
        }
        return Math.max(2, Integer.toString(maxLine).length());
    }

    private int lineOf(Span span) {
        return span.isNone() ? 0 : sources.fileOf(span).lineMap().lineOf(span.start());
    }

    /**
     * Appends the source line belonging to the span's start with a marker row underneath. Tabs in
     * the displayed text are replaced by single spaces so the marker alignment stays exact.
     */
    private void appendSnippet(StringBuilder out, Span span, char marker, int gutter) {
        if (span.isNone()) {
            return;
        }
        SourceFile file = sources.fileOf(span);
        LineMap map = file.lineMap();
        int line = map.lineOf(span.start());
        int lineStart = map.lineStart(line);
        int lineEnd = map.lineEnd(line);
        // One-for-one replacement keeps character offsets equal to display columns, so the carets
        // line up.
        String text = file.text().substring(lineStart, lineEnd).replace('\t', ' ');
        int from = span.start() - lineStart;
        // The span is clipped to its first line, and at least one marker is drawn. For a line
        // starting at 100, span 104..104 gives one caret at offset 4. Span 104..130 with line end
        // 120 gives 16 carets.
        int to = Math.max(from + 1, Math.min(span.end(), lineEnd) - lineStart);

        String number = Integer.toString(line);
        // The number is right-aligned in gutter+1 columns. The marker row pads to the same width
        // so both '|' characters line up.
        out.append(" ".repeat(gutter - number.length() + 1)).append(number).append(" | ")
                .append(text).append('\n');
        out.append(" ".repeat(gutter + 1)).append(" | ").append(" ".repeat(from))
                .append(String.valueOf(marker).repeat(to - from)).append('\n');
    }
}
