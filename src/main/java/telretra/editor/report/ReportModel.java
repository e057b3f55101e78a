/*
 * Turns a mission's ReportData into translation keys with arguments for the report screen: a
 * heading key and arguments chosen by verdict, plus an ordered list of lines each tagged with an
 * emphasis. The lines are built once at construction, while heading, reference and hint queries
 * read the stored data on each call. narration renders the same heading and lines through a
 * caller-supplied function into one spoken string.
 */
package telretra.editor.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.function.BiFunction;

import telretra.common.mission.ReportData;

public final class ReportModel {
    public enum Emphasis { NORMAL, EARNED, MISSED }

    /**
     * List.copyOf fixes the arguments at construction and rejects null elements.
     */
    public record Line(String key, List<Object> args, Emphasis emphasis) {
        public Line {
            args = List.copyOf(args);
        }
    }

    public static final String PREFIX = "ui.telretra.report.";

    public static final String TITLE_KEY = PREFIX + "title";

    public static final String RETRY_KEY = PREFIX + "retry";

    public static final String HINT_KEY = PREFIX + "hint";

    public static final String PROCEED_KEY = PREFIX + "proceed";

    public static final String CODEX_KEY = PREFIX + "codex";

    public static final String SHOW_REFERENCE_KEY = PREFIX + "show_reference";

    public static final String HIDE_REFERENCE_KEY = PREFIX + "hide_reference";

    public static final String OFFER_KEY = "ui.telretra.hint.offer";

    public static final String NARRATION_KEY = PREFIX + "narration";

    /**
     * Star conditions are recognised by prefix: text starting with cycles or source_lines, or a
     * feature form starting with uses: or calls:.
     */
    private static final String CYCLES_CONDITION = "cycles";

    private static final String LINES_CONDITION = "source_lines";

    private static final String USES_CONDITION = "uses:";

    private static final String CALLS_CONDITION = "calls:";

    private final ReportData data;

    private final List<Line> lines;

    private ReportModel(ReportData data) {
        this.data = data;
        lines = build(data);
    }

    public static ReportModel of(ReportData data) {
        return new ReportModel(data);
    }

    /**
     * SUCCESS gives ui.telretra.report.heading.success; EMERGENCY_STOP with region area gives
     * ui.telretra.report.heading.emergency_stop_place. Locale.ROOT keeps the lowercasing
     * independent of the default locale.
     */
    public String headingKey() {
        String verdict = data.head().verdict().name().toLowerCase(Locale.ROOT);
        return PREFIX + "heading." + verdict + (placedOutside() ? "_place" : "");
    }

    // An emergency stop names its region, unless it was placed outside the area.
    public List<Object> headingArgs() {
        return data.head().verdict() == ReportData.Verdict.EMERGENCY_STOP && !placedOutside()
                ? List.of(data.head().title(), data.head().region())
                : List.of(data.head().title());
    }

    private boolean placedOutside() {
        // Only an emergency stop whose region is exactly area counts; a null region compares false
        // rather than throwing.
        return data.head().verdict() == ReportData.Verdict.EMERGENCY_STOP
                && "area".equals(data.head().region());
    }

    public List<Line> lines() {
        return lines;
    }

    // Heading and lines joined, each ending in punctuation: the voiced report
    // is the visible report.
    public String narration(BiFunction<String, List<Object>, String> render) {
        StringJoiner said = new StringJoiner(" ");
        List<String> parts = new ArrayList<>();
        parts.add(render.apply(headingKey(), headingArgs()));
        lines.forEach(line -> parts.add(render.apply(line.key(), line.args())));
        for (String part : parts) {
            String text = part.strip();
            if (text.isEmpty()) continue;
            // A part whose last character is not one of . ! ? : gets a full stop, so Tests becomes
            // Tests. while Done! stays; blank parts are skipped so no empty sentences appear.
            said.add(".!?:".indexOf(text.charAt(text.length() - 1)) < 0 ? text + "." : text);
        }
        return said.toString();
    }

    // The reference source is shown only after a success.
    public boolean referenceShown() {
        return data.head().verdict() == ReportData.Verdict.SUCCESS;
    }

    public boolean hintAvailable() {
        // False once all hints are used, for example used 2 of count 2, and whenever count is
        // zero.
        return data.hints().used() < data.hints().count();
    }

    public String referenceSource() {
        // An empty string means there is no reference to show; ReportScreen hides the reference
        // toggle on it.
        return referenceShown() ? data.reference() : "";
    }

    public long terminal() {
        return data.terminal();
    }

    private static boolean isFeature(String condition) {
        // uses:loop qualifies, while uses:a b has a space and gets no actual-value line.
        return (condition.startsWith(USES_CONDITION) || condition.startsWith(CALLS_CONDITION))
                && !condition.contains(" ");
    }

    /**
     * Lines come in a fixed order: stars, run numbers, reference cost on success, memory, tests,
     * anti texts, hints and, on success, unlocks.
     */
    private static List<Line> build(ReportData data) {
        List<Line> lines = new ArrayList<>();
        ReportData.Numbers numbers = data.numbers();

        // Earned stars are good news; missed ones say what was actually
        // achieved, in the same terms as the condition.
        for (ReportData.StarRow star : data.stars()) {
            if (star.earned()) {
                lines.add(new Line(
                        PREFIX + "star.earned", List.of(star.id(), star.condition()),
                        Emphasis.EARNED));
                continue;
            }
            lines.add(new Line(
                    PREFIX + "star.missed", List.of(star.id(), star.condition()),
                    Emphasis.MISSED));
            // Checked in this order; a missed condition matching none of the three gets only the
            // missed line.
            if (star.condition().startsWith(CYCLES_CONDITION)) {
                lines.add(new Line(
                        PREFIX + "star.actual.cycles", List.of(numbers.cycles()),
                        Emphasis.MISSED));
            } else if (star.condition().startsWith(LINES_CONDITION)) {
                lines.add(new Line(
                        PREFIX + "star.actual.lines", List.of(numbers.sourceLines()),
                        Emphasis.MISSED));
            } else if (isFeature(star.condition())) {
                // Everything after the first colon is the feature, so uses:loop yields loop.
                String feature = star.condition()
                        .substring(star.condition().indexOf(':') + 1);
                lines.add(new Line(
                        PREFIX + "star.actual.feature", List.of(feature), Emphasis.MISSED));
            }
        }

        lines.add(new Line(PREFIX + "numbers",
                List.of(numbers.cycles(), numbers.ticks()), Emphasis.NORMAL));

        // The reference cost is shown only after a success.
        if (data.head().verdict() == ReportData.Verdict.SUCCESS) {
            // A refCycles of -1 selects the reference.unknown line, which takes no arguments.
            lines.add(numbers.refCycles() == -1
                    ? new Line(PREFIX + "reference.unknown", List.of(), Emphasis.NORMAL)
                    : new Line(PREFIX + "reference",
                    List.of(numbers.refCycles(), numbers.refTicks()), Emphasis.NORMAL));
        }
        // A peak of 0 selects the plain memory line with no arguments instead of memory.peak.
        lines.add(numbers.memoryPeakBytes() == 0
                ? new Line(PREFIX + "memory", List.of(), Emphasis.NORMAL)
                : new Line(PREFIX + "memory.peak", List.of(numbers.memoryPeakBytes()),
                        Emphasis.NORMAL));

        if (!data.tests().isEmpty()) {
            lines.add(new Line(PREFIX + "tests", List.of(), Emphasis.NORMAL));
            // Hidden tests are only counted: three hidden with two passing add one test.hidden
            // line with arguments 2 and 3, while each visible test gets its own line.
            int hidden = 0;
            int hiddenPassed = 0;
            for (ReportData.TestRow test : data.tests()) {
                if (test.hidden()) {
                    ++hidden;
                    hiddenPassed += test.succeeded() ? 1 : 0;
                    continue;
                }
                lines.add(new Line(
                        PREFIX + (test.succeeded() ? "test.passed" : "test.failed"),
                        List.of(test.id()),
                        test.succeeded() ? Emphasis.EARNED : Emphasis.MISSED));
            }
            if (hidden > 0) {
                lines.add(new Line(
                        PREFIX + "test.hidden", List.of(hiddenPassed, hidden),
                        Emphasis.NORMAL));
            }
        }

        // Reason keys are shown as they are; other non-empty texts go
        // through the generic anti line.
        for (String anti : data.antis()) {
            if (anti.startsWith("ui.telretra.report.reason.")) {
                lines.add(new Line(anti, List.of(), Emphasis.NORMAL));
            } else if (!anti.isEmpty()) {
                lines.add(new Line(PREFIX + "anti", List.of(anti), Emphasis.NORMAL));
            }
        }

        // The hint count and offer lines appear only when the mission has hints; offered alone
        // shows nothing.
        if (data.hints().count() > 0) {
            lines.add(new Line(PREFIX + "hints",
                    List.of(data.hints().used(), data.hints().count()), Emphasis.NORMAL));
            if (data.hints().offered()) {
                lines.add(new Line(OFFER_KEY, List.of(), Emphasis.NORMAL));
            }
        }
        if (data.head().verdict() == ReportData.Verdict.SUCCESS) {
            for (String unlock : data.unlocks()) {
                lines.add(new Line(PREFIX + "unlock", List.of(unlock), Emphasis.EARNED));
            }
        }
        return List.copyOf(lines);
    }
}
