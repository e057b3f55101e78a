package telretra.editor.codex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

import telretra.compat.mc.Mc;
import telretra.compat.text.Texts;
import telretra.content.ContentId;
import telretra.content.model.AutomatonDefinition;
import telretra.content.model.Snippet;
import telretra.content.pack.ContentPack;
import telretra.editor.gui.LinearBox;
import telretra.editor.gui.PushButton;
import telretra.editor.gui.ScrollPanel;
import telretra.editor.gui.WrappedText;
import telretra.editor.hub.Hub;
import telretra.editor.hub.HubScreen;
import telretra.editor.hub.HubTab;
import telretra.editor.screen.TelretraStyle;
import telretra.i18n.MessageKey;

/**
 * The snippet library: every snippet in the pack, with a count of how many the player knows. Known entries
 * open to show their text, their code and the module they need; unknown ones are shown locked.
 */
public final class LibraryScreen extends HubScreen {
    public static final String TITLE_KEY = "ui.telretra.library.title";
    public static final String OPEN_KEY = "ui.telretra.library.open";
    public static final String COUNT_KEY = "ui.telretra.library.count";
    public static final String HINT_KEY = "ui.telretra.library.hint";
    public static final String COPY_KEY = "ui.telretra.library.copy";
    public static final String COPIED_KEY = "ui.telretra.library.copied";
    public static final String UNKNOWN_KEY = "ui.telretra.library.unknown";
    public static final String LOCKED_KEY = "ui.telretra.library.locked";
    public static final String ANY_MODEL_KEY = "ui.telretra.library.any_model";
    public static final String MODULE_KEY = "ui.telretra.library.module";

    /** The base model: snippets for it carry no module tag. */
    private static final ContentId BASE_KIT = new ContentId("telretra", "miner");

    private static final int MARGIN = 8;
    private static final int BUTTON_WIDTH = 90;
    private static final int BUTTON_HEIGHT = 20;
    /** It names the text/blocks view switch, so it needs the room of it. */
    private static final int SWITCH_WIDTH = 140;
    private static final int ROWS_Y = MARGIN + 20;
    private static final int GAP = 4;

    /**
     * One snippet as listed: its title, its text, its code, the module it needs ({@code null} when any model
     * will do), and whether the player knows it.
     */
    public record Entry(String id, String title, String text, String code, @Nullable String module,
            boolean known) {
    }

    private final List<Entry> entries;
    private final Runnable back;

    private @Nullable String open;
    /** The entry a detail toggle last revealed, so the focus can follow it across the rebuild. */
    private @Nullable String toggled;
    private @Nullable ScrollPanel list;

    public LibraryScreen(final List<Entry> entries, final Runnable back, final Hub hub) {
        super(Texts.translatable(TITLE_KEY), HubTab.CODEX, hub);
        // An immutable copy, so later changes to the caller's list do not reach the screen.
        this.entries = List.copyOf(entries);
        this.back = back;
    }

    /**
     * Maps the pack's snippets to entries: starter snippets and learned ones are known. Known entries come
     * first, then by title.
     */
    public static List<Entry> entries(final ContentPack pack, final Set<String> learned,
            final Function<MessageKey, String> render) {
        return pack.snippets().values().stream()
                .map(snippet -> new Entry(snippet.id().toString(), render.apply(snippet.title()),
                        render.apply(snippet.text()), code(pack, snippet),
                        module(pack, snippet, render),
                        snippet.rarity() == Snippet.Rarity.STARTER
                                || learned.contains(snippet.id().toString())))
                .sorted(Comparator.comparing((Entry entry) -> !entry.known()).thenComparing(Entry::title))
                .toList();
    }

    /** The code per snippet, cached for the current pack so each file is read from disk once. */
    private static @Nullable ContentPack codesPack;
    /**
     * Every read and write goes through the synchronized code method, so warm and the listing
     * share one cache.
     */
    private static Map<ContentId, String> codes = new HashMap<>();

    private static synchronized String code(final ContentPack pack, final Snippet snippet) {
        // Compared by identity: an equal but distinct pack instance still starts a new cache.
        if (pack != codesPack) {
            // A different pack starts an empty cache.
            codesPack = pack;
            codes = new HashMap<>();
        }
        // A file that failed to read is cached as empty code too, so it is not retried until the
        // pack changes.
        return codes.computeIfAbsent(snippet.id(), id -> read(pack, snippet));
    }

    /**
     * Reads every snippet's code into the cache up front, so expanding an entry never touches the disk.
     */
    public static void warm(final ContentPack pack) {
        pack.snippets().values().forEach(snippet -> code(pack, snippet));
    }

    private static String read(final ContentPack pack, final Snippet snippet) {
        try {
            return Files.readString(
                    pack.contentRoot(snippet.id().namespace()).resolve(snippet.codeFile()),
                    StandardCharsets.UTF_8).replace("\r\n", "\n");
        } catch (final IOException broken) {
            // An unreadable code file shows as empty code.
            return "";
        }
    }

    private static @Nullable String module(final ContentPack pack, final Snippet snippet,
            final Function<MessageKey, String> render) {
        final ContentId model = snippet.model();
        // Snippets for the base model, or with no model at all, get the any-model tag.
        if (model == null || model.equals(BASE_KIT)) {
            return null;
        }
        final AutomatonDefinition kit = pack.automata().get(model);
        // An unresolvable target shows its id instead of nothing, so a broken reference is findable in play.
        return kit == null ? model.toString() : render.apply(kit.display());
    }

    @Override
    protected void m_7856_() {
        // Read before anything is added, so a toggle or a view switch keeps the list where it was.
        final ScrollPanel before = list;
        final double scroll = before == null ? 0 : before.scroll();
        addTabBar();

        final int buttonY = f_96544_ - MARGIN - BUTTON_HEIGHT;
        add(PushButton.builder(Texts.translatable("ui.telretra.codex.back"), back)
                .bounds(MARGIN, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        if (CodeSamples.offered()) {
            add(CodeSamples.button(MARGIN + BUTTON_WIDTH + GAP, buttonY, SWITCH_WIDTH, BUTTON_HEIGHT,
                    () -> rebuild()));
        }

        final int rowWidth = f_96543_ - 2 * MARGIN - CodexScreen.SCROLLBAR;
        final LinearBox rows = LinearBox.vertical().spacing(GAP);
        // The header shows the known entries against all of them, locked ones included.
        final long found = entries.stream().filter(Entry::known).count();
        rows.add(text(TelretraStyle.heading(Texts.translatable(COUNT_KEY, found, entries.size()))
                .m_7220_(CommonComponents.f_178388_)
                .m_7220_(Texts.translatable(HINT_KEY).m_130940_(ChatFormatting.WHITE)), rowWidth));

        PushButton focused = null;
        for (final Entry entry : entries) {
            if (!entry.known()) {
                final PushButton unknown = rows.add(PushButton.builder(
                                Texts.translatable(UNKNOWN_KEY).m_130940_(ChatFormatting.GRAY), () -> {})
                        .bounds(0, 0, rowWidth, BUTTON_HEIGHT)
                        .tooltip(Texts.translatable(LOCKED_KEY)).build());
                // Shown, but not clickable.
                unknown.setActive(false);
                continue;
            }
            final PushButton row = rows.add(PushButton.builder(Texts.literal(entry.title()),
                            () -> toggle(entry.id()))
                    .bounds(0, 0, rowWidth, BUTTON_HEIGHT)
                    .tooltip(tag(entry))
                    .build());
            if (entry.id().equals(toggled)) {
                focused = row;
            }
            // The detail rows go straight after their own title row.
            if (entry.id().equals(open)) {
                // The text first, then the code.
                rows.add(text(tag(entry).m_6881_().m_130940_(ChatFormatting.GOLD)
                        .m_7220_(CommonComponents.f_178388_)
                        .m_7220_(Texts.literal(entry.text()).m_130940_(ChatFormatting.WHITE)), rowWidth));
                if (CodeSamples.showsBlocks()) {
                    rows.add(CodeSamples.blocks(entry.code(), "", f_96547_, rowWidth, Mc.language(f_96541_)));
                } else {
                    rows.add(text(Texts.literal(entry.code()).m_130940_(ChatFormatting.GRAY), rowWidth));
                }
                // Copies the code as read from the file, whichever view is showing.
                rows.add(new CopyButton(entry.code()));
            }
        }

        // At least one pixel high, so a very short screen still gets a valid panel.
        final ScrollPanel body = new ScrollPanel(rows, Math.max(1, buttonY - GAP - ROWS_Y));
        body.setMinWidth(rowWidth);
        body.arrange(MARGIN, ROWS_Y);
        // The frame behind the list, including the scrollbar's column.
        bodyPanel(MARGIN - GAP / 2, ROWS_Y - GAP / 2, f_96543_ - 2 * MARGIN + GAP, buttonY - GAP - ROWS_Y + GAP);
        this.list = add(body);
        body.setScroll(scroll);
        // The row is focused inside the panel first, then the panel itself takes the screen's
        // focus.
        if (focused != null) {
            body.focus(focused);
            focus(body);
        }
    }

    @Override
    public void m_7379_() {
        back.run();
    }

    /**
     * After a detail toggle the focus stays on the toggled row instead of the default one.
     */
    @Override
    protected void setInitialFocus() {
        // The toggled id is never cleared, so after the first toggle every later rebuild also
        // skips the default focus.
        if (toggled == null) {
            super.setInitialFocus();
        }
    }

    private void toggle(final String id) {
        toggled = id;
        // Clicking the open entry closes it, and clicking another moves the detail there, so at
        // most one entry is open.
        open = id.equals(open) ? null : id;
        rebuild();
    }

    private static Component tag(final Entry entry) {
        final String module = entry.module();
        return module == null ? Texts.translatable(ANY_MODEL_KEY)
                : Texts.translatable(MODULE_KEY, module);
    }

    /**
     * One paragraph of library text, wrapped to the given width and focusable by the keyboard.
     */
    private WrappedText text(final Component line, final int width) {
        return new WrappedText(0, 0, line, f_96547_).setMaxWidth(width).setFocusable(true);
    }

    /** Puts the snippet's code on the clipboard. */
    private final class CopyButton extends PushButton {
        private final String code;

        CopyButton(final String code) {
            super(0, 0, BUTTON_WIDTH, BUTTON_HEIGHT, Texts.translatable(COPY_KEY));
            this.code = code;
        }

        @Override
        protected void onPress(final boolean reverse) {
            Mc.setClipboard(LibraryScreen.this.f_96541_, code);
            // The label stays changed for this button only; a button built anew starts with the
            // copy label again.
            setMessage(Texts.translatable(COPIED_KEY));
        }
    }
}
