package telretra.editor.model;

import java.util.ArrayList;
import java.util.List;

import telretra.common.debug.BlackBoxData;

/**
 * The execution trace pane's data: the last steps of the program, up to the
 * viewed point, oldest first, indented one level per call. {@code EditorScreen}
 * builds it from a {@link BlackBoxData}.
 */
public record TraceModel(List<String> sources, List<BlackBoxData.Line> lines, int viewed) {

    /** One trace row as the pane draws it. */
    public record Row(String text, boolean restorable, boolean viewed) {}

    public TraceModel {
        sources = List.copyOf(sources);
        lines = List.copyOf(lines);
    }

    public static TraceModel of(BlackBoxData box) {
        // Clamped to the last index; an empty trace gives -1, which window() reads as "up to the
        // latest step".
        return new TraceModel(box.sources(), box.trace(),
                Math.min(box.viewIndex(), box.trace().size() - 1));
    }

    /**
     * Render the most recent {@code count} steps up to the viewed one. Indentation
     * is relative to the shallowest shown line, capped so a deep call stack stays
     * on screen.
     */
    public List<Row> window(int count) {
        // Example: 10 lines, viewed 6, count 4 gives end 7 and start 3, so rows 3 to 6; a negative
        // count shows nothing.
        int end = viewed < 0 ? lines.size() : viewed + 1;
        int start = Math.max(0, end - Math.max(0, count));
        // Stays MAX_VALUE only when the window is empty, and then the second loop never reads it.
        int base = Integer.MAX_VALUE;
        for (int i = start; i < end; i++) {
            base = Math.min(base, lines.get(i).depth());
        }
        List<Row> rows = new ArrayList<>(end - start);
        for (int i = start; i < end; i++) {
            BlackBoxData.Line line = lines.get(i);
            // A source id outside the sources list shows no path prefix rather than throwing.
            String path = line.sourceId() >= 0 && line.sourceId() < sources.size()
                    ? sources.get(line.sourceId()) + ":"
                    : "";
            // At most 8 levels, 16 spaces, of indent after rebasing on the shallowest shown line.
            String indent = "  ".repeat(Math.min(line.depth() - base, 8));
            rows.add(new Row(indent + path + line.line(), line.restorable(), i == viewed));
        }
        return rows;
    }
}
