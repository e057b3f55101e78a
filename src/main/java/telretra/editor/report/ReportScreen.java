/*
 * Shows a ReportModel as a screen with a centred title, a scrolling text of the heading plus
 * either the report lines or the reference source, and rows of buttons wired to ReportActions.
 * showingReference picks which text appears and is flipped by the reference button, which then
 * rebuilds the screen. The verdict narration is handed to announcer once, and m_86600_ passes
 * whatever announcer.take() yields to narrate.
 */
package telretra.editor.report;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import telretra.compat.canvas.TelretraScreen;
import telretra.compat.text.Texts;
import telretra.editor.gui.Label;
import telretra.editor.gui.PushButton;
import telretra.editor.gui.ScrollText;
import telretra.editor.model.Announcer;
import telretra.editor.screen.TelretraStyle;

public final class ReportScreen extends TelretraScreen {
    private static final int MARGIN = 8;

    private static final int BUTTON_WIDTH = 110;

    private static final int WIDE_WIDTH = 164;

    private static final int BUTTON_HEIGHT = 20;

    private static final int TEXT_Y = 22;

    private static final int SCROLLBAR = 6;

    private final ReportModel model;

    private final ReportActions actions;

    /**
     * Kept on the screen object, so the toggle's choice survives each rebuild.
     */
    private boolean showingReference;

    private final Announcer<Component> announcer = new Announcer<>();

    private boolean narrated;

    public ReportScreen(ReportModel model, ReportActions actions) {
        super(Texts.translatable(ReportModel.TITLE_KEY));
        this.model = model;
        this.actions = actions;
    }

    @Override
    protected void m_7856_() {
        // The verdict is voiced once: rebuilds triggered by the reference
        // toggle are not a new outcome.
        if (!narrated) {
            narrated = true;
            announcer.say(Announcer.Priority.INFO, Texts.translatable(
                    ReportModel.NARRATION_KEY,
                    model.narration((key, args) -> Texts.translatable(key, args.toArray()).getString())));
        }

        Component title = m_96636_();
        // Capped at f_96543_ less both margins, then centred: with f_96543_ 300 and a measured
        // 400, the label gets width 284 at x 8.
        int titleWidth = Math.min(f_96547_.m_92852_(title), f_96543_ - 2 * MARGIN);
        add(new Label((f_96543_ - titleWidth) / 2, MARGIN, titleWidth, f_96547_.f_92710_, title, f_96547_));

        int bottom = f_96544_ - MARGIN - BUTTON_HEIGHT;
        // The upper row sits one button height plus a 4 gap above the bottom row; f_96544_ 240
        // gives bottom 212 and upper 188.
        int upper = bottom - BUTTON_HEIGHT - 4;
        // The codex button appears only when the actions supply a codex.
        Runnable codex = actions.codex();
        boolean upperRow = codex != null || !model.referenceSource().isEmpty();

        MutableComponent text = Texts.empty()
                .m_7220_(TelretraStyle.heading(Texts.translatable(
                        model.headingKey(), model.headingArgs().toArray())));
        if (showingReference) {
            text.m_130946_("\n").m_7220_(Texts.literal(model.referenceSource()));
        } else {
            for (ReportModel.Line line : model.lines()) {
                text.m_130946_("\n").m_7220_(styled(line));
            }
        }
        // The text ends 4 above the highest button row present, and its height stays at least 1
        // when space runs out.
        int textBottom = (upperRow ? upper : bottom) - 4;
        add(new ScrollText(MARGIN, TEXT_Y, f_96543_ - 2 * MARGIN - SCROLLBAR,
                Math.max(1, textBottom - TEXT_Y), text, f_96547_));

        // Two wide buttons with one gap, or three narrow ones with two gaps, fit between the
        // margins: f_96543_ 300 gives wide 140 and narrow 92.
        int wideWidth = Math.min(WIDE_WIDTH, (f_96543_ - 2 * MARGIN - 4) / 2);
        int buttonWidth = Math.min(BUTTON_WIDTH, (f_96543_ - 2 * MARGIN - 8) / 3);
        int x = MARGIN;
        if (codex != null) {
            button(ReportModel.CODEX_KEY, x, upper, wideWidth, () -> act(codex));
            x += wideWidth + 4;
        }
        if (!model.referenceSource().isEmpty()) {
            // Follows the codex button when present, else starts at MARGIN; the label names what
            // the next press will do.
            button(showingReference ? ReportModel.HIDE_REFERENCE_KEY : ReportModel.SHOW_REFERENCE_KEY,
                    x, upper, wideWidth, () -> {
                        showingReference = !showingReference;
                        rebuild();
                    });
        }
        PushButton retry = button(ReportModel.RETRY_KEY, MARGIN, bottom, buttonWidth, () -> act(actions.retry()));
        PushButton hint = button(ReportModel.HINT_KEY, MARGIN + buttonWidth + 4, bottom,
                buttonWidth, () -> act(actions.hint()));
        // Hint stays on screen but inactive once no hint remains.
        hint.setActive(model.hintAvailable());
        button(ReportModel.PROCEED_KEY, f_96543_ - MARGIN - buttonWidth, bottom, buttonWidth, () -> act(actions.proceed()));
        setInitialFocus(retry);
    }

    @Override
    public void m_86600_() {
        announcer.take().ifPresent(this::narrate);
    }

    private PushButton button(String key, int x, int y, int buttonWidth, Runnable press) {
        return add(PushButton.builder(Texts.translatable(key), press)
                .bounds(x, y, buttonWidth, BUTTON_HEIGHT).build());
    }

    // Closes the screen before running the action.
    private void act(Runnable action) {
        // Used by every button except the reference toggle, which rebuilds instead of calling an
        // action.
        m_7379_();
        action.run();
    }

    /**
     * EARNED lines turn green, MISSED lines gray, and NORMAL lines keep the default style.
     */
    private static MutableComponent styled(ReportModel.Line line) {
        MutableComponent text = Texts.translatable(line.key(), line.args().toArray());
        return switch (line.emphasis()) {
            case NORMAL -> text;
            case EARNED -> text.m_130940_(ChatFormatting.GREEN);
            case MISSED -> text.m_130940_(ChatFormatting.GRAY);
        };
    }
}
