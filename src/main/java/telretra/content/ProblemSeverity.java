/*
 * Severity levels, lowest first; only ERROR rejects content.
 */
package telretra.content;

public enum ProblemSeverity {
    NOTE,
    WARNING,
    ERROR;

    public boolean rejects() {
        return this == ERROR;
    }
}
