package telretra.editor.codex;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.TelretraScreen;
import telretra.compat.mc.Mc;
import telretra.compat.text.Texts;
import telretra.content.ContentId;
import telretra.editor.gui.Label;
import telretra.editor.gui.LinearBox;
import telretra.editor.gui.PushButton;
import telretra.editor.gui.ScrollPanel;
import telretra.editor.gui.WrappedText;
import telretra.editor.model.Highlighter;
import telretra.editor.screen.TelretraStyle;
import telretra.editor.screen.Theme;

/**
 * One reference page: the parsed prose at the top and, for the pages that can run, a "Try it" button that
 * runs the entry's example in the offline arena and shows what it printed against the expected output.
 * Links navigate in place through {@link #follow}, and the back button returns to the page that opened
 * this one.
 */
public final class CodexScreen extends TelretraScreen {
    private static final int MARGIN = 8;
    private static final int BUTTON_WIDTH = 90;
    private static final int BUTTON_HEIGHT = 20;
    /** Wide enough to name the text/blocks view switch. */
    private static final int SWITCH_WIDTH = 140;
    /** A link row is a row of small buttons, not full-width controls. */
    private static final int SMALL_BUTTON_HEIGHT = 14;
    private static final int BODY_Y = MARGIN + 14;
    private static final int GAP = 4;
    /**
     * The reserved scrollbar strip: {@link ScrollPanel} paints its bar there, nothing inside the content may
     * reach under it.
     */
    static final int SCROLLBAR = 10;
    private static final int OUTPUT_ROWS = 6;

    private final CodexModel model;
    private final Runnable back;
    private final Function<ContentId, Optional<CodexModel>> follow;

    private final Executor worker;
    /** Null until the player asks. */
    private @Nullable CodexTry run;
    /** The run state the current widgets were built for. */
    private CodexTry.@Nullable State shown;
    /** The prose panel, kept so a rebuild stays where the player was reading. */
    private @Nullable ScrollPanel bodyPanel;

    public CodexScreen(final CodexModel model, final Runnable back,
            final Function<ContentId, Optional<CodexModel>> follow, final Executor worker) {
        super(Texts.literal(model.title()));
        this.model = model;
        this.back = back;
        this.follow = follow;
        this.worker = worker;
    }

    @Override
    protected void m_7856_() {
        final Component title = m_96636_();
        // Capped so a long title never runs past the margins. On a 320-wide screen a 100-wide
        // title starts at x 110.
        final int titleWidth = Math.min(f_96547_.m_92852_(title), f_96543_ - 2 * MARGIN);
        add(new Label((f_96543_ - titleWidth) / 2, MARGIN, titleWidth, f_96547_.f_92714_, title, f_96547_));

        final int buttonY = f_96544_ - MARGIN - BUTTON_HEIGHT;
        final PushButton back = add(PushButton.builder(
                Texts.translatable("ui.telretra.codex.back"), () -> closeScreen())
                .bounds(MARGIN, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        if (model.hasExample()) {
            final PushButton tryIt = add(PushButton.builder(Texts.translatable("ui.telretra.codex.try"),
                    this::startRun)
                    .bounds(MARGIN + BUTTON_WIDTH + GAP, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT).build());
            // Built disabled while a run is in flight, so a second click cannot replace the run
            // that is still going. The rebuild that follows each state change re-enables it.
            tryIt.setActive(run == null || !(run.state() instanceof CodexTry.Running));
        }
        if (CodeSamples.offered() && hasCode()) {
            // Sits after whatever sits on this row already, so it never lands on the button beside it.
            final int slot = model.hasExample() ? 2 : 1;
            add(CodeSamples.button(MARGIN + slot * (BUTTON_WIDTH + GAP), buttonY, SWITCH_WIDTH,
                    BUTTON_HEIGHT, () -> rebuild()));
        }

        // Read before anything is added, so a rebuild can put the new panel back at the old scroll
        // offset.
        final ScrollPanel before = bodyPanel;
        final double scroll = before == null ? 0 : before.scroll();
        setInitialFocus(back);

        int limit = buttonY - GAP;
        final CodexTry r = run;
        if (r != null) {
            final WrappedText box = new WrappedText(MARGIN, 0, output(r.state()), f_96547_)
                    .setMaxWidth(f_96543_ - 2 * MARGIN).setMaxRows(OUTPUT_ROWS);
            // The box's height depends on how the text wraps, so it is built first and then moved
            // up to sit just above the button row.
            box.setPosition(MARGIN, limit - box.height());
            add(box);
            // The output box takes its rows from the bottom, so the prose panel ends one gap above
            // it.
            limit = box.y() - GAP;
        }

        // The prose column leaves out the scrollbar strip.
        final int maxWidth = f_96543_ - 2 * MARGIN - SCROLLBAR;
        final LinearBox content = LinearBox.vertical().spacing(GAP);
        for (final CodexMarkdown.Block block : blocks()) {
            add(block, content, maxWidth);
        }
        if (!model.related().isEmpty()) {
            content.add(new WrappedText(0, 0, Texts.literal(
                            String.join(", ", model.related())).m_130940_(ChatFormatting.GRAY), f_96547_)
                    .setMaxWidth(maxWidth));
        }

        // At least one pixel high, so a very short screen still gets a valid panel.
        final ScrollPanel body = new ScrollPanel(content, Math.max(1, limit - BODY_Y));
        body.setMinWidth(maxWidth);
        body.arrange(MARGIN, BODY_Y);
        this.bodyPanel = add(body);
        // Restored last, once the panel holds its content and has its height.
        body.setScroll(scroll);
    }

    /** True when the page has any program to show, which is what makes the toggle worth offering. */
    private boolean hasCode() {
        return model.body().stream().anyMatch(CodexMarkdown.Code.class::isInstance);
    }

    @Override
    public void m_86600_() {
        // Rebuilds whenever the run's state has changed since the widgets were built.
        final CodexTry r = run;
        // State values are records, so two Running instances are equal and a run that is still
        // going does not rebuild on every check; only a change to Done or Failed, or a new run,
        // does.
        if (r != null && !r.state().equals(shown)) {
            shown = r.state();
            rebuild();
        }
    }

    @Override
    public void m_7379_() {
        back.run();
    }

    private void startRun() {
        run = CodexTry.start(model, worker);
        // state() never returns null, so clearing shown makes the next check rebuild for the new
        // run, which then disables the Try button.
        shown = null;
    }

    /** Opens a linked page whose back button returns to this one. */
    private void open(final ContentId target) {
        // The new page gets reopen as its back action, so going back returns to this very instance
        // with its run and scroll intact. An id that resolves to no page does nothing.
        follow.apply(target).ifPresent(page -> Mc.setScreen(f_96541_,
                new CodexScreen(page, this::reopen, follow, worker)));
    }

    private void reopen() {
        Mc.setScreen(f_96541_, this);
    }

    /**
     * Falls back in order: the parsed body, then one paragraph per section line, then a translated
     * placeholder. Fallback spans carry no link, so they add no link row.
     */
    private List<CodexMarkdown.Block> blocks() {
        if (!model.body().isEmpty()) {
            return model.body();
        }
        if (model.sections().isEmpty()) {
            return List.of(new CodexMarkdown.Paragraph(List.of(new CodexMarkdown.Span(
                    Texts.translatable("ui.telretra.codex.empty").getString(), null))));
        }
        // Each section line becomes its own paragraph.
        return model.sections().stream()
                .map(line -> (CodexMarkdown.Block) new CodexMarkdown.Paragraph(
                        List.of(new CodexMarkdown.Span(line, null))))
                .toList();
    }

    /**
     * Appends one block, and any link row it carries, to the prose column.
     *
     * <p>Top-level headings are skipped; lower ones are set in bold.
     */
    private void add(final CodexMarkdown.Block block, final LinearBox content, final int maxWidth) {
        if (block instanceof CodexMarkdown.Heading heading) {
            if (heading.level() != 1) {
                content.add(new Label(0, 0,
                        Texts.literal(heading.text()).m_130940_(ChatFormatting.BOLD), f_96547_)
                        .setMaxWidth(maxWidth), 0, GAP);
            }
        } else if (block instanceof CodexMarkdown.Paragraph paragraph) {
            content.add(new WrappedText(0, 0, styled(paragraph.spans()), f_96547_).setMaxWidth(maxWidth));
            links(paragraph.spans(), content);
        } else if (block instanceof CodexMarkdown.Code code && CodeSamples.showsBlocks()) {
            // Narrowed by GAP because the frame is drawn GAP/2 beyond each side. With a maxWidth
            // of 300 the panel is 296 wide and the frame 300.
            content.add(CodeSamples.blocks(code.text(), code.prelude(), f_96547_, maxWidth - GAP,
                    Mc.language(f_96541_)), GAP, 0);
        } else if (block instanceof CodexMarkdown.Code code) {
            // Highlighted and set off as a panel rather than another line of prose.
            content.add(new CodeBlock(highlighted(code.text()), f_96547_, maxWidth - GAP)
                    .setMaxWidth(maxWidth - GAP), GAP, 0);
        } else if (block instanceof CodexMarkdown.Bullet bullet) {
            content.add(new WrappedText(0, 0, Texts.literal("- ").m_7220_(styled(bullet.spans())), f_96547_)
                    .setMaxWidth(maxWidth - GAP), GAP, 0);
            links(bullet.spans(), content);
        } else {
            // Any other block kind fails loudly and names its class.
            throw new IllegalStateException(block.getClass().getName());
        }
    }

    /**
     * The spans a block links to, as buttons, so the player can follow them to their pages.
     */
    private void links(final List<CodexMarkdown.Span> spans, final LinearBox content) {
        final LinearBox row = LinearBox.horizontal().spacing(GAP);
        boolean any = false;
        for (final CodexMarkdown.Span span : spans) {
            final ContentId target = span.link();
            if (target == null) {
                continue;
            }
            // Sized by its own label, so a link reads as a link and not a full-width button.
            final int width = Math.min(f_96547_.m_92895_(span.text()) + 2 * GAP, f_96543_ - 2 * MARGIN - SCROLLBAR);
            row.add(PushButton.builder(Texts.literal(span.text()), () -> open(target))
                    .bounds(0, 0, width, SMALL_BUTTON_HEIGHT).build());
            any = true;
        }
        if (any) {
            // Added only when at least one span links, so a block without links leaves no empty
            // row behind.
            content.add(row, GAP, 0);
        }
    }

    /** One run of prose, with its links underlined. */
    private static MutableComponent styled(final List<CodexMarkdown.Span> spans) {
        final MutableComponent text = Texts.empty();
        for (final CodexMarkdown.Span span : spans) {
            text.m_7220_(span.link() == null ? Texts.literal(span.text())
                    : Texts.literal(span.text()).m_130940_(ChatFormatting.UNDERLINE));
        }
        return text;
    }

    /** The program, coloured token by token in the dark theme. */
    private static MutableComponent highlighted(final String code) {
        final MutableComponent text = Texts.empty();
        int at = 0;
        for (final Highlighter.StyledSpan span : Highlighter.highlight(code)) {
            // Every character is drawn, including the ones no token covers.
            text.m_130946_(code.substring(at, span.start()));
            text.m_7220_(Texts.literal(code.substring(span.start(), span.end()))
                    .m_130938_(style -> style.m_178520_(Theme.DARK.color(span.style()))));
            at = span.end();
        }
        // The tail after the last token. For code with no tokens this is the whole text.
        return text.m_130946_(code.substring(at));
    }

    /** The program panel: the shared frame around a highlighted {@link WrappedText}. */
    private static final class CodeBlock extends WrappedText {
        private final int panelWidth;

        CodeBlock(final Component text, final Font font, final int panelWidth) {
            super(0, 0, text, font);
            this.panelWidth = panelWidth;
        }

        @Override
        protected void renderWidget(final Canvas graphics, final int mouseX, final int mouseY,
                final float partialTick) {
            // The frame reaches GAP/2 past the text on every side.
            TelretraStyle.panel(graphics, x() - GAP / 2, y() - GAP / 2, panelWidth + GAP, height() + GAP);
            super.renderWidget(graphics, mouseX, mouseY, partialTick);
        }
    }

    private Component output(final CodexTry.State state) {
        if (state instanceof CodexTry.Running) {
            return Texts.translatable("ui.telretra.codex.try.running").m_130940_(ChatFormatting.GRAY);
        }
        if (state instanceof CodexTry.Done done) {
            if (done.ok()) {
                return Texts.literal(done.output()).m_130940_(ChatFormatting.GREEN);
            }
            final String expected = model.expectedOutput();
            return Texts.literal(done.output()).m_130940_(ChatFormatting.RED)
                    .m_7220_(CommonComponents.f_178388_)
                    .m_7220_(Texts.translatable("ui.telretra.codex.try.expected", expected == null ? "" : expected)
                            .m_130940_(ChatFormatting.GRAY));
        }
        // State is sealed, so whatever is neither Running nor Done is Failed.
        final CodexTry.Failed failed = (CodexTry.Failed) state;
        return Texts.translatable(CodexModel.failedKey(failed.kind())).m_130940_(ChatFormatting.RED);
    }
}
