package telretra.editor.codex;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import telretra.compat.mc.Mc;
import telretra.compat.text.Texts;
import telretra.content.ContentId;
import telretra.editor.gui.Label;
import telretra.editor.gui.LinearBox;
import telretra.editor.gui.PushButton;
import telretra.editor.gui.ScrollPanel;
import telretra.editor.hub.Hub;
import telretra.editor.hub.HubScreen;
import telretra.editor.hub.HubTab;
import telretra.editor.screen.TelretraStyle;

/**
 * The codex's table of contents: from here one reaches the entries, the recipe book and the library.
 *
 * <p>Locked entries are listed too, greyed and disabled, with the requirement in their tooltip.
 */
public final class CodexIndexScreen extends HubScreen {

    private static final int MARGIN = 8;

    private static final int BUTTON_WIDTH = 90;

    private static final int BUTTON_HEIGHT = 20;

    private static final int ROWS_Y = 28;

    private static final int GAP = 4;

    private final List<CodexIndexModel.Row> rows;

    private final Function<ContentId, Optional<CodexModel>> follow;

    private final Executor worker;

    private final Runnable library;

    /**
     * Builds the index.
     *
     * @param rows    the index's rows, in order
     * @param follow  the page an entry id leads to, or empty when nothing lands
     * @param worker  the executor handed on to the entry screens
     * @param hub     the hub whose tab bar the screen holds
     * @param library opens the library
     */
    public CodexIndexScreen(List<CodexIndexModel.Row> rows, Function<ContentId, Optional<CodexModel>> follow,
            Executor worker, Hub hub, Runnable library) {
        super(Texts.translatable(CodexIndexModel.TITLE_KEY), HubTab.CODEX, hub);
        // Copied so that later changes to the caller's list cannot reorder or change the rows.
        this.rows = List.copyOf(rows);
        this.follow = follow;
        this.worker = worker;
        this.library = library;
    }

    @Override
    protected void m_7856_() {
        addTabBar();

        int bottom = f_96544_ - MARGIN - BUTTON_HEIGHT;
        PushButton close = add(PushButton.builder(Texts.translatable("ui.telretra.hub.close"), this::closeScreen)
                .bounds(f_96543_ - MARGIN - BUTTON_WIDTH, bottom, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        // The recipes screen's back action reopens this same instance rather than building a new
        // index.
        add(PushButton.builder(Texts.translatable("ui.telretra.codex.recipes"),
                () -> Mc.setScreen(f_96541_, new RecipesScreen(hub(), () -> Mc.setScreen(f_96541_, this))))
                .bounds(MARGIN, bottom, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        add(PushButton.builder(Texts.translatable("ui.telretra.library.open"), library)
                .bounds(MARGIN + BUTTON_WIDTH + GAP, bottom, BUTTON_WIDTH, BUTTON_HEIGHT).build());

        boolean anyUnlocked = false;
        int rowWidth = f_96543_ - MARGIN * 2 - 10;
        LinearBox list = LinearBox.vertical().spacing(GAP);

        // The progress line counts every entry except About.
        List<CodexIndexModel.Row> entries = rows.stream().filter(r -> !r.id().equals(CodexIndexModel.ABOUT_ID)).toList();
        // About is always unlocked, so counting it would show one entry reached even when nothing
        // else is open.
        list.add(new Label(0, 0, TelretraStyle.heading(Texts.translatable(CodexIndexModel.COUNT_KEY,
                entries.stream().filter(CodexIndexModel.Row::unlocked).count(), entries.size())), f_96547_));

        for (CodexIndexModel.Row row : rows) {
            Component name = Texts.literal(row.title());
            // Locked rows are still listed, greyed and disabled, so the player can see what is
            // left and what opens it.
            PushButton entry = list.add(PushButton.builder(
                            row.unlocked() ? name : name.m_6881_().m_130940_(ChatFormatting.GRAY),
                            () -> open(row.id()))
                    .bounds(0, 0, rowWidth, 20)
                    .tooltip(row.unlocked() ? null : locked(row))
                    .build());
            // A disabled button cannot fire, so open() is reached only for unlocked rows.
            entry.setActive(row.unlocked());
            anyUnlocked |= row.unlocked();
        }

        // The list scrolls between the tab bar and the button row.
        ScrollPanel body = new ScrollPanel(list, Math.max(1, bottom - GAP - ROWS_Y));
        body.setMinWidth(rowWidth);
        body.arrange(MARGIN, ROWS_Y);
        // The frame sits 2 px outside the scroll area on every side: 6 is MARGIN less 2, ROWS_Y
        // less 2, and 4 is added to width and height.
        bodyPanel(6, ROWS_Y - 2, f_96543_ - MARGIN * 2 + 4, bottom - GAP - ROWS_Y + 4);
        add(body);

        // With every entry disabled, there is nothing in the list to focus, so focus goes to the
        // close button.
        if (!anyUnlocked)
            setInitialFocus(close);
    }

    private static Component locked(CodexIndexModel.Row row) {
        String lockedBy = row.lockedBy();
        return lockedBy == null
                ? Texts.translatable(CodexIndexModel.LOCKED_KEY, row.title())
                : Texts.translatable(CodexIndexModel.LOCKED_BY_KEY, row.title(), lockedBy);
    }

    private void open(ContentId id) {
        // An id that leads to no page does nothing. The entry screen's back action returns to this
        // same instance.
        follow.apply(id).ifPresent(model -> Mc.setScreen(f_96541_, new CodexScreen(model,
                () -> Mc.setScreen(f_96541_, this), follow, worker)));
    }

}
