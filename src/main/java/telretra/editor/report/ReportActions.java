/*
 * Bundles the callbacks the report screen runs; the three-argument constructor leaves codex null.
 */
package telretra.editor.report;

import org.jspecify.annotations.Nullable;

public record ReportActions(Runnable retry, Runnable hint, Runnable proceed,
        @Nullable Runnable codex) {

    public ReportActions(Runnable retry, Runnable hint, Runnable proceed) {
        this(retry, hint, proceed, null);
    }
}
