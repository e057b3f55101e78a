/*
 * Builds the Mission Board from a MissionBoardModel, with a heading label for each chapter
 * followed by one button per row, all inside a vertically scrolling panel and with a Close button
 * at the bottom right. Each row button shows its title, stars and state colour, and speaks its
 * state word. It starts the Mission through the start consumer only when the row is AVAILABLE.
 * While the rows are laid out, the button of the highlighted row is kept and given initial focus.
 * Without one, focus goes to Close.
 */
package telretra.editor.progress;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.MutableComponent;

import telretra.common.progression.BoardData;
import telretra.compat.text.Texts;
import telretra.editor.gui.Label;
import telretra.editor.gui.LinearBox;
import telretra.editor.gui.PushButton;
import telretra.editor.gui.ScrollPanel;
import telretra.editor.gui.WrappedText;
import telretra.editor.hub.Hub;
import telretra.editor.hub.HubScreen;
import telretra.editor.hub.HubTab;
import telretra.editor.screen.TelretraStyle;

/**
 * The Mission Board: every Mission with its state and stars, grouped by chapter.
 *
 * <p>Completed Missions stay listed.  The one Mission the board points at is highlighted,
 * spoken, and pre-selected.</p>
 */
public final class MissionBoardScreen extends HubScreen {
    private static final int MARGIN = 8;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_WIDTH = 90;
    private static final int ROWS_Y = 28;
    private static final int GAP = 4;
    private static final int SCROLLBAR = 10;

    private final MissionBoardModel model;
    private final Consumer<String> start;

    /**
     * Creates the board.
     *
     * @param model the mission rows
     * @param start invoked with the Mission id when an available Mission is pressed
     * @param hub   the hub state
     */
    public MissionBoardScreen(MissionBoardModel model, Consumer<String> start, Hub hub) {
        super(Texts.translatable(MissionBoardModel.TITLE_KEY), HubTab.STORY, hub);
        this.model = model;
        this.start = start;
    }

    @Override
    protected void m_7856_() {
        addTabBar();
        // The y of the Close button, and the scroll body ends GAP above it; a height of 240 gives
        // 240 - 8 - 20 = 212.
        int bottom = f_96544_ - MARGIN - BUTTON_HEIGHT;
        PushButton close = add(PushButton.builder(Texts.translatable(MissionBoardModel.CLOSE_KEY), this::closeScreen)
                .bounds(f_96543_ - MARGIN - BUTTON_WIDTH, bottom, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build());
        // Rows leave room for the scrollbar; a width of 320 gives 320 - 16 - 10 = 294.
        int rowWidth = f_96543_ - MARGIN * 2 - SCROLLBAR;
        LinearBox list = LinearBox.vertical().spacing(GAP);
        PushButton next = null;
        for (MissionBoardModel.Chapter chapter : model.chapters()) {
            list.add(new Label(0, 0, TelretraStyle.heading(
                    Texts.translatable(chapter.headingKey(), chapter.headingArgs().toArray())), f_96547_), GAP);
            for (BoardData.Row row : chapter.rows()) {
                PushButton button = list.add(rowButton(row, rowWidth));
                // Every matching row overwrites next, so if ids repeat, the last matching button
                // wins.
                if (model.highlighted().filter(row.id()::equals).isPresent()) {
                    next = button;
                }
            }
        }
        if (model.endOfContent()) {
            list.add(new WrappedText(0, 0, Texts.translatable(MissionBoardModel.END_OF_CONTENT_KEY), f_96547_)
                    .setMaxWidth(rowWidth));
        }
        // The max keeps the viewport height at least 1 on very short screens; bottom 212 gives 212
        // - 4 - 28 = 180.
        ScrollPanel body = add(new ScrollPanel(list, Math.max(1, bottom - GAP - ROWS_Y)));
        body.arrange(MARGIN, ROWS_Y);
        // The background is drawn 2 pixels outside the scroll area on each side, hence the -2
        // offsets and +4 sizes.
        bodyPanel(MARGIN - 2, ROWS_Y - 2, f_96543_ - MARGIN * 2 + 4, bottom - GAP - ROWS_Y + 4);
        if (next != null) {
            // The panel is told which child to prefer before it becomes the screen's initial
            // focus.
            body.preferFocus(next);
            setInitialFocus(body);
        } else {
            setInitialFocus(close);
        }
    }

    /**
     * Builds one Mission button with its narratable state.
     */
    private PushButton rowButton(BoardData.Row row, int rowWidth) {
        // The same highlight test as in m_7856_, repeated because each row is built on its own.
        boolean next = model.highlighted().filter(row.id()::equals).isPresent();
        MutableComponent narration = Texts.translatable(MissionBoardModel.narrationKey(row.state()));
        if (next) {
            // The next suffix follows the state word after a common separator component.
            narration.m_7220_(CommonComponents.f_178389_)
                    .m_7220_(Texts.translatable(MissionBoardModel.NEXT_NARRATION_KEY));
        }
        boolean available = row.state() == BoardData.State.AVAILABLE;
        return PushButton.builder(styled(row, next), () -> {
                    // Pressing a locked or completed row does nothing; for an available row, the
                    // id is passed to start before m_7379_ is called.
                    if (available) {
                        start.accept(row.id());
                        m_7379_();
                    }
                })
                .bounds(0, 0, rowWidth, BUTTON_HEIGHT)
                .narrationSuffix(narration)
                .tooltip(available ? Texts.translatable(MissionBoardModel.START_KEY) : null)
                .build();
    }

    /**
     * The button's label: title, stars, and colour by state.
     */
    private static MutableComponent styled(BoardData.Row row, boolean next) {
        MutableComponent label = Texts.literal(row.title())
                .m_7220_(Texts.literal(" "))
                .m_7220_(Texts.translatable(MissionBoardModel.STARS_KEY, row.starsEarned(), row.starsTotal()));
        // The highlight colour overrides the state colour.
        if (next) {
            return label.m_130940_(ChatFormatting.YELLOW);
        }
        // The switch covers every state, and AVAILABLE keeps the default colour.
        return switch (row.state()) {
            case LOCKED -> label.m_130940_(ChatFormatting.GRAY);
            case AVAILABLE -> label;
            case COMPLETED -> label.m_130940_(ChatFormatting.GREEN);
        };
    }
}
