/*
 * Formats content problems as one text line each: the severity tag and message, then the location
 * pushed towards a fixed column width. renderAll joins the single-line results in list order.
 */
package telretra.content;

import java.util.List;
import java.util.Locale;

public final class ContentProblemRenderer {
    /**
     * Target line width; the constructor requires at least 40, and the no-argument form uses 100.
     */
    private final int width;

    public ContentProblemRenderer(int width) {
        if (width < 40) {
            throw new IllegalArgumentException("Width must be at least 40, got " + width);
        }
        this.width = width;
    }

    public ContentProblemRenderer() {
        this(100);
    }

    public String render(ContentProblem problem) {
        String head = "[" + problem.severity().name().toUpperCase(Locale.ROOT) + "] " + problem.message();
        // The pointer is added after a '#' only when it is non-empty, so an empty file name with a
        // pointer still yields a location such as "#pointer".
        String location = problem.file() + (problem.pointer().isEmpty() ? "" : "#" + problem.pointer());
        if (location.isEmpty()) {
            return head + "\n";
        }
        // The location is padded so the line ends at the width: a 30-character head and
        // 20-character location at width 100 get 50 spaces. When the text is too long the gap
        // stays at 2, and the line runs past the width.
        int gap = Math.max(2, width - head.length() - location.length());
        return head + " ".repeat(gap) + location + "\n";
    }

    public String renderAll(List<ContentProblem> problems) {
        StringBuilder out = new StringBuilder();
        for (ContentProblem problem : problems) {
            out.append(render(problem));
        }
        return out.toString();
    }
}
