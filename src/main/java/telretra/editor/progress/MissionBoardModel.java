package telretra.editor.progress;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.common.progression.BoardData;

/**
 * The Mission Board as plain data.
 *
 * <p>Everything is decided here: the narration key of a Mission button, which row is highlighted,
 * the end-of-content notice and how the rows group into chapters.  The screen only lays the
 * result out.</p>
 */
public final class MissionBoardModel {
    /** The screen title. */
    public static final String TITLE_KEY = "ui.telretra.board.title";
    /** A chapter heading. */
    public static final String CHAPTER_KEY = "ui.telretra.board.chapter";
    /** The heading of the Act-level examination rows. */
    public static final String EXAMINATION_KEY = "ui.telretra.board.examination";
    /** The stars part of a Mission button label. */
    public static final String STARS_KEY = "ui.telretra.board.stars";
    /** The Start tooltip. */
    public static final String START_KEY = "ui.telretra.board.start";
    /** The notice once every Mission is complete. */
    public static final String END_OF_CONTENT_KEY = "ui.telretra.board.end_of_content";
    /** The Close button. */
    public static final String CLOSE_KEY = "ui.telretra.board.close";
    /** Spoken suffix for the one Mission the board points at. */
    public static final String NEXT_NARRATION_KEY = "ui.telretra.board.narration.next";
    /**
     * narrationKey appends the lower-cased State name to this prefix. For example, COMPLETED gives
     * "ui.telretra.board.narration.completed", so renaming a State constant also changes the
     * catalog key it needs.
     */
    private static final String NARRATION = "ui.telretra.board.narration.";

    private final List<Chapter> chapters;
    /**
     * Null when the payload's next id is empty. Callers only see it wrapped in an Optional by
     * highlighted().
     */
    private final @Nullable String highlighted;
    private final boolean endOfContent;

    /**
     * One chapter: its missions plus whether it is the Act-level examination.
     */
    public record Chapter(int act, int chapter, List<BoardData.Row> rows) {
        /**
         * Whether this is an Act-level examination rather than an ordinary chapter.
         */
        public boolean examination() {
            // If a chapter mixes examination and ordinary rows, it counts as an ordinary chapter.
            // of() never builds a chapter without rows, so the empty-list result of allMatch never
            // applies.
            return rows.stream().allMatch(BoardData.Row::examination);
        }

        /**
         * The catalog key of the heading.
         */
        public String headingKey() {
            return examination() ? EXAMINATION_KEY : CHAPTER_KEY;
        }

        /**
         * The arguments the heading is formatted with.
         */
        public List<Integer> headingArgs() {
            // An examination heading is formatted with the act alone. An ordinary heading takes
            // the act and then the chapter, in that order.
            return examination() ? List.of(act) : List.of(act, chapter);
        }
    }

    private MissionBoardModel(List<Chapter> chapters, @Nullable String highlighted, boolean endOfContent) {
        this.chapters = chapters;
        this.highlighted = highlighted;
        this.endOfContent = endOfContent;
    }

    /**
     * Builds the board model from a board payload.
     */
    public static MissionBoardModel of(BoardData data) {
        List<Chapter> chapters = new ArrayList<>();
        List<BoardData.Row> current = new ArrayList<>();
        boolean allCompleted = true;
        for (BoardData.Row row : data.rows()) {
            // Rows are grouped by consecutive runs of equal act and chapter, so the payload order
            // decides the groups. A chapter that reappears after another one becomes a second
            // group.
            if (!current.isEmpty()
                    && (current.get(0).act() != row.act() || current.get(0).chapter() != row.chapter())) {
                chapters.add(chapter(current));
                current = new ArrayList<>();
            }
            current.add(row);
            // This starts true, so on its own it would call an empty board complete. The
            // end-of-content test below also requires at least one row.
            allCompleted &= row.state() == BoardData.State.COMPLETED;
        }
        if (!current.isEmpty()) {
            chapters.add(chapter(current));
        }
        String highlighted = data.next().isEmpty() ? null : data.next();
        // End of content needs at least one row, no highlighted Mission, and every row COMPLETED.
        return new MissionBoardModel(
                List.copyOf(chapters),
                highlighted,
                !data.rows().isEmpty() && highlighted == null && allCompleted);
    }

    /**
     * The chapter groups, in order.
     */
    public List<Chapter> chapters() {
        return chapters;
    }

    /**
     * The single Mission the board highlights and points at, if there is one.
     */
    public Optional<String> highlighted() {
        return Optional.ofNullable(highlighted);
    }

    /**
     * Whether every Mission is complete and none is left to point at.
     */
    public boolean endOfContent() {
        return endOfContent;
    }

    /**
     * The catalog key of the spoken state word for a state.
     */
    public static String narrationKey(BoardData.State state) {
        return NARRATION + state.name().toLowerCase(Locale.ROOT);
    }

    private static Chapter chapter(List<BoardData.Row> rows) {
        // The heading numbers come from the first row of the run.
        return new Chapter(rows.get(0).act(), rows.get(0).chapter(), List.copyOf(rows));
    }
}
