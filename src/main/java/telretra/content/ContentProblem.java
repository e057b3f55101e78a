/*
 * A single finding about a content file. It records a file, a pointer within that file, a severity
 * and a message, and comes with factory methods for each severity and a fixed sort order for
 * reports.
 */
package telretra.content;

import java.util.Comparator;

public record ContentProblem(String file, String pointer, ProblemSeverity severity, String message) {
    /**
     * Sorts by file, then pointer, then severity with ERROR before WARNING before NOTE, because
     * the declaration order is reversed, and finally by message.
     */
    public static final Comparator<ContentProblem> ORDER = Comparator.comparing(ContentProblem::file)
            .thenComparing(ContentProblem::pointer)
            .thenComparing(ContentProblem::severity, Comparator.reverseOrder())
            .thenComparing(ContentProblem::message);

    public static ContentProblem error(String file, String pointer, String message) {
        return new ContentProblem(file, pointer, ProblemSeverity.ERROR, message);
    }

    public static ContentProblem warning(String file, String pointer, String message) {
        return new ContentProblem(file, pointer, ProblemSeverity.WARNING, message);
    }

    public static ContentProblem note(String file, String pointer, String message) {
        return new ContentProblem(file, pointer, ProblemSeverity.NOTE, message);
    }

    /**
     * The answer comes from the severity itself, so whatever ProblemSeverity.rejects counts as
     * rejecting decides it.
     */
    public boolean isError() {
        return severity.rejects();
    }
}
