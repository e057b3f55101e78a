package telretra.common.mission;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The data of the terminal mission report as the client renders it. Pure
 * data and pure bounding: every list and text is cut to its cap on
 * construction.
 *
 * @param terminal   the terminal block's position, packed into a long
 * @param head       identity and exit
 * @param numbers    the measurements of this run
 * @param stars      the star conditions
 * @param tests      the tests
 * @param antis      the written disqualifiers that were taken
 * @param hints      the hint bookkeeping
 * @param unlocks    the unlock notes of this run
 * @param reference  the puzzle's reference solution
 * @param codex      the mission's codex article id, if it has one
 */
public record ReportData(
    long terminal,
    Head head,
    Numbers numbers,
    List<StarRow> stars,
    List<TestRow> tests,
    List<String> antis,
    Hints hints,
    List<String> unlocks,
    String reference,
    @Nullable String codex
) {

    /** The sentinel of an unknown number. */
    public static final long UNKNOWN = -1;

    /** The prefix every reason key of the report resolves under. */
    public static final String REASON_KEY_PREFIX = "ui.telretra.report.reason.";

    /** The cap of an identifier. */
    public static final int MAX_ID = 64;
    /** The cap of a mission record id. */
    public static final int MAX_MISSION_ID = 128;
    /** The cap of a short human text. */
    public static final int MAX_TEXT = 256;
    /** The cap of an explanation or a caveat. */
    public static final int MAX_EXPLANATION = 512;
    /** The cap of the row lists (stars, antis, unlocks). */
    public static final int MAX_ROWS = 16;
    /** The cap of the test rows. */
    public static final int MAX_TESTS = 32;
    /** The cap of the reference solution. */
    public static final int MAX_REFERENCE = 32767;
    /** The cap of a codex article id. */
    public static final int MAX_CODEX = 128;

    /** Bounds the lists and texts of the report. */
    public ReportData {
        // The compact constructor replaces each component with a capped copy.
        stars = bounded(stars, MAX_ROWS);
        tests = bounded(tests, MAX_TESTS);
        // Each text is cut before the list is cut, so this keeps at most 16 entries of at most 512
        // characters.
        antis = bounded(antis.stream().map(anti -> bounded(anti, MAX_EXPLANATION)).toList(), MAX_ROWS);
        unlocks = bounded(unlocks.stream().map(unlock -> bounded(unlock, MAX_TEXT)).toList(), MAX_ROWS);
        reference = bounded(reference, MAX_REFERENCE);
        // Codex is the only nullable component; a null stays null.
        codex = codex == null ? null : bounded(codex, MAX_CODEX);
    }

    /** The key of a reason ({@code REASON_KEY_PREFIX} + it). */
    public static String reasonKey(String jsonName) {
        return REASON_KEY_PREFIX + jsonName;
    }

    /** The first {@code max} characters of a text. */
    static String bounded(String text, int max) {
        // Length is counted in chars, and a text at or under the cap is returned as is.
        return text.length() <= max ? text : text.substring(0, max);
    }

    static <T> List<T> bounded(List<T> list, int max) {
        // The list is copied even when it is under the cap, so later changes to the caller's list
        // do not reach the record. List.copyOf rejects null elements.
        return List.copyOf(list.size() <= max ? list : list.subList(0, max));
    }

    /** How the run ended. */
    public enum Verdict {
        SUCCESS,
        FAILURE,
        MAX_TICKS,
        RUNNING,
        EMERGENCY_STOP
    }

    /**
     * Identity and exit.
     *
     * @param missionId the mission record id
     * @param title     the mission's authored title
     * @param verdict   how the run ended
     * @param region    the region name
     */
    public record Head(String missionId, String title, Verdict verdict, String region) {

        /** Bounds the ids and free texts. */
        public Head {
            missionId = bounded(missionId, MAX_MISSION_ID);
            title = bounded(title, MAX_TEXT);
            region = bounded(region, MAX_ID);
        }
    }

    /**
     * The measurements of this run plus the reference values of the puzzle.
     *
     * @param cycles          the cycles consumed
     * @param ticks           the automaton ticks this run took
     * @param sourceLines     the significant source lines
     * @param memoryPeakBytes the memory high-water mark of the run
     * @param refCycles       the reference solution's cycles
     * @param refTicks        the reference solution's ticks
     */
    public record Numbers(
        long cycles,
        long ticks,
        int sourceLines,
        long memoryPeakBytes,
        long refCycles,
        long refTicks
    ) {
    }

    /**
     * One star condition.
     *
     * @param id        the condition id, ≤ 64
     * @param condition the human description
     * @param earned    whether it was earned this run
     */
    public record StarRow(String id, String condition, boolean earned) {

        /** Bounds the id and the description. */
        public StarRow {
            id = bounded(id, MAX_ID);
            condition = bounded(condition, MAX_TEXT);
        }
    }

    /**
     * One test of the result table.
     *
     * @param id        the test id, ≤ 64
     * @param hidden    whether it is a hidden test
     * @param succeeded whether it succeeded
     */
    public record TestRow(String id, boolean hidden, boolean succeeded) {

        /** Bounds the id. */
        public TestRow {
            id = bounded(id, MAX_ID);
        }
    }

    /**
     * The hint bookkeeping, the numbers only.
     *
     * @param used    how many hints were used
     * @param count   how many hints the mission has
     * @param offered whether a hint was offered
     */
    public record Hints(int used, int count, boolean offered) {
    }
}
