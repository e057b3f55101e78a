/*
 * Runs a multi-file code editor whose text view, blocks view, diagnostic panel, console, black box
 * and palettes all read the focused tab's EditorModel, taken from ProjectTabs. Edits reach the
 * diagnostics lazily: draw sees that the buffer text differs from highlightedText and calls
 * edited. edited snapshots the project and hands the text to LiveDiagnostics, which gets the
 * worker executor for the compile and an f_96541_.execute runner for the result; the result fills
 * the model's markers and the blocks projection. Keys go through dispatchKey, where modal states
 * (prompt, palette, sheet, a blocks press) and global chords are checked before the focused Region
 * gets the key. Geometry is recomputed from the current size on each call, so textBottom follows
 * the toolbar, console and panel heights.
 */
package telretra.editor.screen;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

import telretra.common.Numbers;
import telretra.common.TelretraMod;
import telretra.common.automaton.Upgrade;
import telretra.common.automaton.VisualState;
import telretra.common.debug.BlackBoxData;
import telretra.common.debug.DebugOp;
import telretra.common.i18n.ComponentMessages;
import telretra.common.terminal.Marker;
import telretra.common.terminal.Markers;
import telretra.common.terminal.ProgramCompiler;
import telretra.common.terminal.TextImport;
import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.ClientHooks;
import telretra.compat.canvas.KeyInput;
import telretra.compat.canvas.MouseInput;
import telretra.compat.canvas.TelretraKeys;
import telretra.compat.canvas.TelretraScreen;
import telretra.compat.canvas.TextField;
import telretra.compat.mc.Mc;
import telretra.compat.text.Texts;
import telretra.editor.blocks.BlockLayout;
import telretra.editor.blocks.BlockNarration;
import telretra.editor.blocks.Callee;
import telretra.editor.blocks.FieldEditor;
import telretra.editor.codex.ApiTabModel;
import telretra.editor.gui.ChoiceButton;
import telretra.editor.gui.PushButton;
import telretra.editor.model.Announcer;
import telretra.editor.model.BlackBoxModel;
import telretra.editor.model.CallStackModel;
import telretra.editor.model.ConsolePanel;
import telretra.editor.model.DiagnosticPanel;
import telretra.editor.model.EditorModel;
import telretra.editor.model.EditorNarration;
import telretra.editor.model.FileOp;
import telretra.editor.model.GeneratedProgram;
import telretra.editor.model.Highlighter;
import telretra.editor.model.InputLine;
import telretra.editor.model.KeyCommand;
import telretra.editor.model.LiveDiagnostics;
import telretra.editor.model.LocaleListener;
import telretra.editor.model.LockedWords;
import telretra.editor.model.MinerLink;
import telretra.editor.model.PaletteRow;
import telretra.editor.model.ProjectTabs;
import telretra.editor.model.ToolbarState;
import telretra.editor.model.VariablesModel;
import telretra.editor.text.PieceTable;
import telretra.editor.text.TextPosition;
import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;
import telretra.lang.blocks.Block;
import telretra.lang.blocks.BlockChange;
import telretra.lang.blocks.BlockDocument;
import telretra.lang.blocks.BlockEdit;
import telretra.lang.blocks.BlockEdits;
import telretra.lang.blocks.BlockPath;
import telretra.lang.blocks.FieldRole;
import telretra.lang.blocks.Palette;
import telretra.lang.blocks.PaletteCategory;
import telretra.lang.blocks.PaletteEntry;
import telretra.lang.blocks.Projector;
import telretra.lang.edit.CompletionItem;
import telretra.lang.edit.Hover;
import telretra.lang.edit.IncludeResolverFactory;
import telretra.lang.edit.LibraryIndexes;
import telretra.lang.edit.Location;
import telretra.lang.edit.Position;
import telretra.lang.edit.SignatureHelp;
import telretra.lang.libc.StandardHeaders;
import telretra.lang.preprocess.InMemoryIncludeResolver;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.source.LineMap;

/** The code editor screen: file tabs, the text and blocks views, the diagnostic panel, the console and the black box. */
public final class EditorScreen extends TelretraScreen {
    static final String TITLE_KEY = "ui.telretra.editor.title";
    static final String SAVE_KEY = "ui.telretra.editor.save";
    static final String COMPILE_KEY = "ui.telretra.editor.compile";
    static final String RUN_KEY = "ui.telretra.editor.run";
    static final String PAUSE_KEY = "ui.telretra.editor.pause";
    static final String STEP_KEY = "ui.telretra.editor.step";
    static final String STOP_KEY = "ui.telretra.editor.stop";
    static final String RESET_KEY = "ui.telretra.editor.reset";
    static final String CLOSE_KEY = "ui.telretra.editor.close";
    /**
     * STATE_KEY_PREFIX and HARDWARE_KEY_PREFIX get a lower-cased enum name appended, as
     * refreshToolbar, drawStatus and hardwareLines do.
     */
    static final String STATE_KEY_PREFIX = "ui.telretra.editor.state.";
    static final String NO_MINER_KEY = "ui.telretra.terminal.no_miner";
    static final String GAUGE_KEY = "ui.telretra.editor.gauge";
    static final String HARDWARE_KEY_PREFIX = "ui.telretra.editor.hardware.";
    static final String INPUT_KEY = "ui.telretra.editor.input";
    static final String VIEW_KEY = "ui.telretra.editor.view";
    static final String VIEW_TEXT_KEY = "ui.telretra.editor.view.text";
    static final String VIEW_BLOCKS_KEY = "ui.telretra.editor.view.blocks";
    static final String VIEW_SPLIT_KEY = "ui.telretra.editor.view.split";
    static final String VIEW_TOOLTIP_KEY = "ui.telretra.editor.view.tooltip";
    static final String THEME_KEY = "ui.telretra.editor.theme";
    static final String THEME_DARK_KEY = "ui.telretra.editor.theme.dark";
    static final String THEME_LIGHT_KEY = "ui.telretra.editor.theme.light";
    static final String THEME_TOOLTIP_KEY = "ui.telretra.editor.theme.tooltip";
    static final String FONT_SCALE_KEY = "ui.telretra.editor.font_scale";
    static final String FONT_SCALE_VALUE_KEY = "ui.telretra.editor.font_scale.value";
    static final String FONT_SCALE_TOOLTIP_KEY = "ui.telretra.editor.font_scale.tooltip";
    static final String DYSLEXIC_KEY = "ui.telretra.editor.dyslexic_font";
    static final String DYSLEXIC_TOOLTIP_KEY = "ui.telretra.editor.dyslexic_font.tooltip";
    static final String FOCUS_KEY_PREFIX = "ui.telretra.editor.focus.";
    static final String FIND_COUNT_KEY = "ui.telretra.editor.find.count";
    static final String FIND_REPLACED_KEY = "ui.telretra.editor.find.replaced";
    static final String FIND_PROMPT_KEY = "ui.telretra.editor.find.prompt";
    static final String REPLACE_PROMPT_KEY = "ui.telretra.editor.find.replace_prompt";
    static final String SHEET_TITLE_KEY = "ui.telretra.editor.sheet.title";
    static final String SHEET_LAYOUT_KEY = "ui.telretra.editor.sheet.layout";
    static final String DEFINITION_NONE_KEY = "ui.telretra.editor.definition.none";
    static final String TAB_NEW_KEY = "ui.telretra.editor.tab.new";
    static final String FILE_NEW_KEY = "ui.telretra.editor.file.new";
    static final String FILE_RENAME_KEY = "ui.telretra.editor.file.rename";
    static final String FILE_CONFIRM_DELETE_KEY = "ui.telretra.editor.file.confirm_delete";
    static final String FILE_CONFIRM_DELETE_DIRTY_KEY = "ui.telretra.editor.file.confirm_delete_dirty";
    static final String CONSOLE_TITLE_KEY = "ui.telretra.console.title";
    static final String CONSOLE_PROMPT_KEY = "ui.telretra.console.prompt";
    static final String CONSOLE_QUEUED_KEY = "ui.telretra.console.queued";
    static final String FUNCTIONS_KEY = "ui.telretra.editor.functions";
    static final String PALETTE_TITLE_KEY = "ui.telretra.editor.palette.title";
    static final String PALETTE_HINT_KEY = "ui.telretra.editor.palette.hint";
    static final String PALETTE_ROW_KEY = "ui.telretra.editor.palette.row";
    static final String PALETTE_EMPTY_KEY = "ui.telretra.editor.palette.empty";
    static final String PALETTE_LIBRARY_KEY = "ui.telretra.editor.palette.library";
    static final String PALETTE_FILTER_KEY = "ui.telretra.editor.palette.filter";
    static final String IDLE_HINT_KEY = "ui.telretra.editor.hint.idle";
    /**
     * togglePalette lists only API entries whose documentation key begins with this prefix.
     */
    private static final String API_DOC_PREFIX = "doc.api.";
    static final ResourceLocation DYSLEXIC_FONT = new ResourceLocation("telretra", "dyslexic");
    /**
     * Read from the system property telretra.editor.benchLines; when positive, the constructor
     * replaces the first tab's text with a generated program of that many lines.
     */
    static final int BENCH_LINES = Integer.getInteger("telretra.editor.benchLines", 0);
    private static final int MARGIN = 8;
    /**
     * TOP is the y of the tab row and of the prompt field; textTop adds TAB_HEIGHT to it, so the
     * code area begins at y 34.
     */
    private static final int TOP = 20;
    private static final int TAB_HEIGHT = 14;
    private static final int TAB_NEW_WIDTH = 26;
    /**
     * Tick counts passed to showStatus; a count of 0 keeps a message until something replaces or
     * clears it.
     */
    private static final int STATUS_TICKS = 60;
    private static final int ARCHIVE_TICKS = 240;
    /**
     * Bracket characters; draw checks the character under the caret against this set to pick which
     * bracket of a matched pair the caret is on.
     */
    private static final String BRACKETS = "([{)]}";
    /**
     * Base height under the code area; toolbarBar adds 24 pixels for each toolbar row above row 0,
     * and bottomBar adds the console on top.
     */
    private static final int BOTTOM_BAR = 60;
    private static final int INPUT_HEIGHT = 14;
    private static final int BUTTON_WIDTH = 72;
    private static final int BUTTON_HEIGHT = 20;
    private static final int RESET_WIDTH = 110;
    private static final int FUNCTIONS_WIDTH = 90;
    /**
     * Ordering values passed to add for the settings row, the tabs, the prompt field and the
     * toolbar.
     */
    private static final int ORDER_SETTINGS = 0;
    private static final int ORDER_TABS = 1;
    private static final int ORDER_PROMPT = 2;
    private static final int ORDER_TOOLBAR = 3;
    private static final int SETTING_WIDTH = 74;
    private static final int DYSLEXIC_WIDTH = 162;
    private static final int SETTING_HEIGHT = 16;
    /**
     * drawCompletion shows at most POPUP_ROWS items, and POPUP_WIDTH is the popup's minimum width
     * in unscaled units.
     */
    private static final int POPUP_ROWS = 8;
    private static final int POPUP_WIDTH = 160;
    /**
     * Ticks the pointer must rest before the hover text is looked up, once per rest.
     */
    static final int HOVER_TICKS = 10;
    /**
     * Width reserved in the gutter for the fold glyph, which drawGutter draws at FOLD_X.
     */
    private static final int FOLD_COLUMN = 9;
    private static final int FOLD_X = 8;
    private static final MessageKey LOCKED_SUMMARY_KEY = new MessageKey("completion.locked_summary");
    private static final MessageKey NO_SIGNATURE_KEY = new MessageKey("completion.no_signature");
    /**
     * Upper bound on diagnostic panel rows; panelRows also limits by the room left and by the
     * marker's wrapped length.
     */
    private static final int PANEL_ROWS = 12;
    /**
     * Console lines shown normally; a window shorter than SHORT_WINDOW that shows blocks uses
     * CONSOLE_ROWS_BLOCKS instead.
     */
    static final int CONSOLE_ROWS = 6;
    private static final int CONSOLE_ROWS_BLOCKS = 2;
    private static final int SHORT_WINDOW = 300;
    /**
     * Height panelRows keeps free for the blocks column when the panel grows.
     */
    private static final int BLOCKS_MIN_HEIGHT = 55;
    /**
     * Strip at the bottom of the blocks column that counts as the horizontal scroll bar.
     */
    private static final int SCROLL_BAR = 4;
    /**
     * Minimum underline width, so a zero-length diagnostic range is still visible.
     */
    private static final int UNDERLINE_MIN = 3;
    /**
     * Width given to each chord in the shortcut sheet; the effect text wraps in the space to its
     * right.
     */
    private static final int SHEET_CHORD_WIDTH = 88;
    private static final MessageKey CODEX_LABEL_KEY = new MessageKey("diag.label.codex");
    /**
     * Moving between two of these states is not announced by refreshToolbar.
     */
    private static final Set<VisualState> BUSY = EnumSet.of(VisualState.RUNNING, VisualState.DIGGING, VisualState.WORKING);

    /**
     * cycleRegion walks these in declaration order, skipping any that are not shown.
     */
    enum Region { CODE, BLOCKS, PALETTE, BOX, VARIABLES, PANEL, CONSOLE, INPUT, TOOLBAR }

    /**
     * Which prompt owns the row under the title; DELETE confirms on the status line instead of
     * using the text field.
     */
    enum Prompt { NONE, FIND, REPLACE, CREATE, RENAME, DELETE }

    private final ProjectTabs tabs;
    private final LanguageProfile profile;
    private final EditorModel.CompletionProvider completions;
    private final EditorActions actions;
    private final MinerLink link;
    private final InputLine input = new InputLine();
    private final Path settingsFile;
    private final ExecutorService worker;
    private final LiveDiagnostics live;
    private final LocaleListener localeListener;
    /**
     * Replaced by localeChanged; the compile function reads this.locale, so later diagnostics use
     * the new language.
     */
    private TelretraLocale locale;
    /**
     * Set by localeChanged and cleared by the next setDiagnostics or delivered client result, so a
     * mismatch caused only by the language change is not logged.
     */
    private boolean skipDriftWarning;
    /**
     * Cache of the codex label in the current locale, filled on first use and cleared on a locale
     * change.
     */
    private @Nullable String codexLabel;
    /**
     * Screen bounds of the completion popup's documentation link as {left, top, bottom, right};
     * null when no link was drawn in the last frame.
     */
    private int @Nullable [] docLink;
    private @Nullable ChoiceButton<Float> fontButton;
    private EditorSettings settings;
    private Theme theme = Theme.DARK;
    /**
     * Style that styled applies to all code text; it switches to the dyslexic font when that
     * setting is on.
     */
    private Style textStyle = Style.f_131099_;
    private Region region = Region.CODE;
    private final String startingLevel;
    private final boolean blocksEnabled;
    /**
     * view is the view in force; sessionView, set by showInC, overrides the saved choice until the
     * user picks a view.
     */
    private EditorSettings.ViewChoice view;
    private EditorSettings.@Nullable ViewChoice sessionView;
    /**
     * The blocks view of blocksPath; views of other files wait in parkedBlocks so switching tabs
     * keeps their state.
     */
    private @Nullable BlocksView blocks;
    private String blocksPath = "";
    private final Map<String, BlocksView> parkedBlocks = new HashMap<>();
    /**
     * Written by the compile function alongside each diagnostics run, and adopted by
     * acceptProjection only when its text still matches.
     */
    private @Nullable BlockDocument projection;
    /**
     * Scratch list shared by the drawBlocks, markerAt and cutSentence calls of BlocksPanel.
     */
    private final List<BlockLayout.Placed> blockScratch = new ArrayList<>();
    /**
     * The markers and black box state last pushed into the blocks view; drawBlocksArea compares
     * against them and pushes only changes.
     */
    private List<Marker> blockMarkers = List.of();
    private @Nullable BlackBoxModel blockBox;
    private boolean blockBoxShown;
    /**
     * Caret offset last matched with the blocks selection; -1 makes the next followCaret act.
     */
    private int syncedCaret = -1;
    private @Nullable ChoiceButton<EditorSettings.ViewChoice> viewButton;
    private @Nullable PushButton firstButton;
    private @Nullable PushButton runButton;
    private @Nullable PushButton functionsButton;
    private @Nullable PushButton pauseButton;
    private @Nullable PushButton stepButton;
    private @Nullable PushButton stopButton;
    /**
     * The state seen by the previous refreshToolbar; null before the first call, so the first
     * state is not announced.
     */
    private @Nullable VisualState lastVisual;
    /**
     * An index into the model's visible lines for the top drawn row, not a buffer line number.
     */
    private int firstLine;
    /**
     * Pointer position of the last draw; a change restarts the hover delay.
     */
    private int hoverX = -1;
    private int hoverY = -1;
    private int hoverTicks;
    private @Nullable Component hoverText;
    private String highlightedText = "";
    private Prompt prompt = Prompt.NONE;
    private @Nullable TextField promptBox;
    private String findQuery = "";
    private @Nullable Component statusText;
    private int statusTicks;
    /**
     * Left edge and top of the miner state text on the status line, for the hardware tooltip;
     * MAX_VALUE when no state was drawn.
     */
    private int stateLeft = Integer.MAX_VALUE;
    private int stateTop;
    /**
     * Whether the shortcut sheet is shown, and its page, which the help key advances.
     */
    private boolean sheetOpen;
    private int sheetPage;
    /**
     * The function palette's rows while open, null when closed; paletteRow is the selected index
     * or -1, and paletteTop is the first row drawn.
     */
    private @Nullable List<PaletteRow> palette;
    private int paletteRow;
    private int paletteTop;
    /**
     * Number of leading rows that came from the function list; rows at or after this index are
     * library rows, inserted at the top level.
     */
    private int paletteCalls;
    private List<PaletteRow> paletteFunctions = List.of();
    private String paletteFilter = "";
    private List<PaletteRow> library = List.of();
    private boolean consoleShown = true;
    /**
     * Split position in permille while the border is dragged, -1 otherwise.
     */
    private int splitDrag = -1;
    /**
     * Fixed pointer for drawing the blocks view, set by setSmokeMouse; null uses the real pointer.
     */
    private int @Nullable [] smokeMouse;
    /**
     * Time of the last press on the split border, for double-click detection; -1 after a reset.
     */
    private long borderPressedAt = -1L;
    private boolean scrollBarDrag;
    /**
     * The last black box report; boxShown says whether it is drawn, and variable is the selected
     * row of its variables panel.
     */
    private @Nullable BlackBoxModel box;
    private boolean boxShown;
    private int variable;
    /**
     * A report opened by holdReport while the box was open, run when the box closes.
     */
    private @Nullable Runnable heldReport;
    /**
     * Marks box as belonging to the time before the latest run or resume, so showBlackBox does not
     * merge the next report into it.
     */
    private boolean boxStale;
    /**
     * Queues narrations; m_86600_ speaks at most one per tick.
     */
    private final Announcer<Component> announcer = new Announcer<>();
    private final List<PushButton> tabButtons = new ArrayList<>();
    /**
     * The path list the tab buttons were built for; refreshTabs rebuilds them when tabs.paths()
     * differs.
     */
    private List<String> tabPaths = List.of();
    private @Nullable PushButton newTabButton;
    /**
     * Path of a created or renamed file this screen waits for; fileChanged activates it once it is
     * reported.
     */
    private String awaitedPath = "";
    /**
     * Project snapshot taken by edited; the compile function and the blocks projections read it.
     */
    private Map<String, String> project = Map.of();
    /**
     * Path of the file whose text was last handed to the diagnostics; the compile function puts
     * the text under this path.
     */
    private String compiledPath = "";

    public EditorScreen(String path, Map<String, String> files, LanguageProfile profile, TelretraLocale locale,
                        EditorModel.CompletionProvider completions, EditorActions actions, MinerLink link,
                        Path settingsFile, String startingLevel, boolean blocksEnabled) {
        super(Texts.translatable(TITLE_KEY, path));
        this.startingLevel = startingLevel;
        this.blocksEnabled = blocksEnabled;
        this.profile = profile;
        this.completions = completions;
        // Each tab's model gets the completion provider for its own path and the locked words of
        // the profile.
        this.tabs = new ProjectTabs(path, files, (p, content) -> new EditorModel(
                content, completions.forFile(p), LockedWords.of(profile), p));
        tabs.setOnLockedSummary(actions::openSkillTree);
        tabs.setOnDocLink(actions::openCodexSheet);
        this.actions = actions;
        this.link = link;
        this.settingsFile = settingsFile;
        this.settings = EditorSettings.load(settingsFile);
        // The starting view comes from the saved choice, startingLevel and blocksEnabled; the
        // focused region then follows that view.
        this.view = settings.effectiveView(startingLevel, blocksEnabled);
        this.region = home();
        this.locale = locale;
        this.localeListener = new LocaleListener(locale);
        // A single worker thread, so compile tasks submitted to it run one at a time.
        this.worker = Executors.newSingleThreadExecutor(LiveDiagnostics.workerThreads());
        // The compile function copies the project snapshot, puts the given text under compiledPath
        // and compiles with main.c as entry; with blocks enabled it also projects the same text
        // and stores it in projection for acceptProjection.
        this.live = new LiveDiagnostics(text -> {
            Map<String, String> snapshot = new TreeMap<>(project);
            String edited = compiledPath;
            snapshot.put(edited, text);
            List<Marker> markers = Markers.of(ProgramCompiler.compile(snapshot, "main.c", this.locale, profile), edited);
            projection = blocksEnabled ? project(edited, text, snapshot) : null;
            return markers;
        }, worker, runnable -> f_96541_.execute(runnable), markers -> {
            skipDriftWarning = false;
            model().setDiagnostics(markers);
            model().refreshFolds();
            acceptProjection();
        });
        if (BENCH_LINES > 0) {
            model().replaceAll(GeneratedProgram.of(BENCH_LINES));
        }
        // Starts the first diagnostics run for the initial text.
        edited(model().text());
    }

    /** The focused tab's model. */
    public EditorModel model() {
        return tabs.current();
    }

    /** The project's tabs. */
    public ProjectTabs tabs() {
        return tabs;
    }

    /** The console's input line. */
    public InputLine input() {
        return input;
    }

    /** The focused file. */
    public String path() {
        return tabs.currentPath();
    }

    /** Whether this editor shows the terminal at {@code pos}. */
    public boolean showsTerminal(BlockPos pos) {
        // True only when the actions report a terminal and it equals pos.
        return actions.terminal().filter(pos::equals).isPresent();
    }

    /** Insert a snippet at the caret, then focus the home region. */
    public void insertSnippet(String snippet) {
        // A refusal is shown and announced; either way the caret is scrolled into view and focus
        // returns to the home region.
        refusal(model().insertSnippet(snippet));
        scrollToCaret();
        focusRegion(home());
    }

    /** The library rows the function palette lists after the functions. */
    public void setLibrary(List<PaletteRow> rows) {
        // List.copyOf keeps later changes to the caller's list out of the palette.
        library = List.copyOf(rows);
    }

    /** A file's text changed outside this screen; a file this screen asked for becomes the active tab. */
    public void fileChanged(String path, String text) {
        // The completion index learns the new text first; ProjectTabs may return a status key,
        // shown with the path for STATUS_TICKS.
        completions.fileChanged(path, text);
        tabs.fileChanged(path, text).ifPresent(key -> status(key, STATUS_TICKS, path));
        // A file created or renamed from this screen becomes active only when it is reported here,
        // matched on awaitedPath.
        if (path.equals(awaitedPath)) {
            awaitedPath = "";
            tabs.activate(path);
        }
        // A change can alter the tab list, the labels and the diagnostics, so all of them are
        // refreshed.
        tabChanged();
    }

    /**
     * Drops the file from the completions and the tabs, shows any status key ProjectTabs returns,
     * then refreshes as for a change.
     */
    public void fileRemoved(String path) {
        completions.fileRemoved(path);
        tabs.fileRemoved(path).ifPresent(key -> status(key, STATUS_TICKS, path));
        tabChanged();
    }

    /**
     * Keeps the scroll row inside the current file's visible rows, syncs the tab buttons and
     * restarts the diagnostics for the now-current text.
     */
    private void tabChanged() {
        firstLine = clampFirstLine(firstLine);
        refreshTabs();
        edited(model().text());
    }

    /** The active file's text changed: snapshot the project and let the diagnostics follow on the worker. */
    private void edited(String text) {
        // The snapshot is fed to the completion provider file by file, so each open file's current
        // text reaches it.
        project = tabs.snapshot();
        project.forEach(completions::fileChanged);
        compiledPath = path();
        // Recording the text here stops draw from calling edited again until the buffer changes.
        highlightedText = text;
        live.edited(text);
        // A hover for the old text is dropped and its delay restarts.
        hoverTicks = 0;
        hoverText = null;
    }

    /** Rebuild the tab buttons when the file list changed, and refresh their labels and visibility. */
    private void refreshTabs() {
        // Buttons are rebuilt only when the path list itself changes; otherwise only labels,
        // active state and visibility are updated.
        List<String> paths = tabs.paths();
        if (!paths.equals(tabPaths)) {
            tabButtons.forEach(this::remove);
            tabButtons.clear();
            int x = MARGIN;
            for (String path : paths) {
                Component label = tabLabel(path);
                // Each tab is its label width plus MARGIN wide, followed by 2 pixels: labels 40
                // and 30 wide give tabs at x 8 and 58, and the new-tab button at 98.
                int width = f_96547_.m_92852_(label) + MARGIN;
                PushButton tab = add(PushButton.builder(label, () -> selectTab(path))
                        .bounds(x, TOP, width, TAB_HEIGHT).build(), ORDER_TABS);
                tabButtons.add(tab);
                x += width + 2;
            }
            if (newTabButton != null) {
                newTabButton.setPosition(x, TOP);
            }
            tabPaths = paths;
        }
        // Tabs hide while any prompt is open, since the prompt field sits on the same row.
        boolean shown = prompt == Prompt.NONE;
        for (int i = 0; i < paths.size(); i++) {
            PushButton tab = tabButtons.get(i);
            tab.setMessage(tabLabel(paths.get(i)));
            // The current tab is made inactive, so clicking it does nothing.
            tab.setActive(!paths.get(i).equals(path()));
            tab.setVisible(shown);
        }
        if (newTabButton != null) {
            newTabButton.setVisible(shown);
        }
    }

    private Component tabLabel(String path) {
        // "*" marks unsaved changes and "!" a file ProjectTabs flags as external, so a dirty
        // external main.c reads main.c*!.
        boolean dirty = tabs.model(path).map(EditorModel::isDirty).orElse(false);
        return Texts.literal(path + (dirty ? "*" : "") + (tabs.isExternal(path) ? "!" : ""));
    }

    private void selectTab(String path) {
        // activate returns false when nothing changed; then scroll and focus stay as they were.
        if (tabs.activate(path)) {
            firstLine = 0;
            tabChanged();
            focusRegion(home());
        }
    }

    /** Save every dirty buffer, backing up files changed on disk first. */
    private void saveAll() {
        // A file with a pending external change is backed up before being overwritten; then its
        // buffer is saved and marked clean.
        for (String path : tabs.dirtyPaths()) {
            if (tabs.takePendingExternal(path)) {
                actions.backupOnDisk(path);
            }
            tabs.model(path).ifPresent(model -> actions.save(path, model.text()));
            tabs.markSaved(path);
        }
    }

    public EditorSettings settings() {
        return settings;
    }

    /**
     * Adopt the server's markers, logging when they differ from the client's for the same text.
     *
     * <p>The warning is skipped once after a locale change, since the messages then differ by language.
     */
    public void setDiagnostics(List<Marker> markers) {
        // The skip flag is read and cleared up front, so it affects only this delivery.
        boolean skip = skipDriftWarning;
        skipDriftWarning = false;
        // Markers are compared only when the client's last result was for exactly the current
        // text; for other text a difference is expected.
        live.lastDelivered()
                .filter(last -> !skip && last.text().equals(model().text()))
                .filter(last -> !last.markers().equals(markers))
                .ifPresent(last -> TelretraMod.LOGGER.warn(
                        "Server and client diagnostics differ for the same text: client {}, server {}",
                        last.markers(), markers));
        // The server's markers replace the model's whether they matched or not.
        model().setDiagnostics(markers);
    }

    /**
     * Drops everything built in the old locale, the codex label and every blocks view, and
     * recomputes the diagnostics in the new language.
     */
    private void localeChanged(TelretraLocale changed) {
        locale = changed;
        codexLabel = null;
        blocks = null;
        parkedBlocks.clear();
        skipDriftWarning = true;
        edited(model().text());
    }

    private String codexLabel() {
        if (codexLabel == null) {
            codexLabel = ComponentMessages.of(locale).text(CODEX_LABEL_KEY, Map.of());
        }
        return codexLabel;
    }

    @Override
    protected void m_7856_() {
        // Settings are applied first, so the theme and text style are current for the widgets
        // built below; unchanged settings are not written.
        applySettings(settings);
        // The settings cyclers take SETTING_WIDTH + 4 each and the dyslexic toggle takes what is
        // left, up to DYSLEXIC_WIDTH: at width 400 with blocks, 400 − 16 − 234 = 150 for the
        // toggle, and the row starts at x 8.
        int cyclers = blocksEnabled ? 3 : 2;
        int dyslexicWidth = Math.max(0, Math.min(DYSLEXIC_WIDTH, this.f_96543_ - 2 * MARGIN - cyclers * (SETTING_WIDTH + 4)));
        int settingX = Math.max(MARGIN, f_96543_ - MARGIN - cyclers * (SETTING_WIDTH + 4) - dyslexicWidth);
        if (blocksEnabled) {
            viewButton = add(ChoiceButton.<EditorSettings.ViewChoice>builder(
                            EditorScreen::viewText, view)
                    .values(List.of(EditorSettings.ViewChoice.values()))
                    .tooltip(choice -> Texts.translatable(VIEW_TOOLTIP_KEY)).valueOnly()
                    .build(settingX, 2, SETTING_WIDTH, SETTING_HEIGHT,
                            Texts.translatable(VIEW_KEY), (button, choice) -> viewChanged(choice)), ORDER_SETTINGS);
            settingX += SETTING_WIDTH + 4;
        }
        add(ChoiceButton.builder(choice -> Texts.translatable(choice == EditorSettings.ThemeChoice.LIGHT
                                ? THEME_LIGHT_KEY : THEME_DARK_KEY), settings.theme())
                .values(List.of(EditorSettings.ThemeChoice.values()))
                .tooltip(choice -> Texts.translatable(THEME_TOOLTIP_KEY)).valueOnly()
                .build(settingX, 2, SETTING_WIDTH, SETTING_HEIGHT, Texts.translatable(THEME_KEY),
                        (button, choice) -> applySettings(settings.withTheme(choice))), ORDER_SETTINGS);
        settingX += SETTING_WIDTH + 4;
        fontButton = add(ChoiceButton.<Float>builder(scale -> Texts.translatable(FONT_SCALE_VALUE_KEY,
                                Integer.toString(Math.round(scale * 100.0f))), settings.fontScale())
                .values(EditorSettings.FONT_SCALES)
                .tooltip(scale -> Texts.translatable(FONT_SCALE_TOOLTIP_KEY)).valueOnly()
                .build(settingX, 2, SETTING_WIDTH, SETTING_HEIGHT, Texts.translatable(FONT_SCALE_KEY),
                        (button, scale) -> applySettings(settings.withFontScale(scale))), ORDER_SETTINGS);
        settingX += SETTING_WIDTH + 4;
        add(ChoiceButton.onOff(settings.dyslexicFont())
                .tooltip(on -> Texts.translatable(DYSLEXIC_TOOLTIP_KEY))
                .build(settingX, 2, dyslexicWidth, SETTING_HEIGHT, Texts.translatable(DYSLEXIC_KEY),
                        (button, on) -> applySettings(settings.withDyslexicFont(on))), ORDER_SETTINGS);
        newTabButton = add(PushButton.builder(Texts.translatable(TAB_NEW_KEY),
                        () -> openPrompt(Prompt.CREATE)).bounds(MARGIN, TOP, TAB_NEW_WIDTH, TAB_HEIGHT)
                .tooltip(Texts.translatable("ui.telretra.editor.key.new_file")).build(), ORDER_TABS);
        // Clearing tabPaths makes refreshTabs rebuild and place the tab buttons now that the
        // new-tab button exists.
        tabPaths = List.of();
        refreshTabs();
        // The field starts at full width on the tab row; openPrompt narrows it to sit after its
        // label.
        promptBox = add(new TextField(f_96547_, MARGIN, TOP, f_96543_ - 2 * MARGIN, TAB_HEIGHT,
                Texts.empty(), 256, this::promptEdited), ORDER_PROMPT);
        // Slots are taken in the order toolbar produces them: save, compile, run, functions,
        // pause, step, stop, reset in a mission, then close.
        Iterator<int[]> bar = toolbar(f_96543_, link.inMission()).iterator();
        firstButton = button(SAVE_KEY, this::save, bar.next());
        button(COMPILE_KEY, this::compile, bar.next());
        runButton = button(RUN_KEY, this::run, bar.next());
        int[] functions = bar.next();
        functionsButton = add(PushButton.builder(Texts.translatable(FUNCTIONS_KEY), this::togglePalette)
                .bounds(functions[0], rowY(functions[1]), functions[2], BUTTON_HEIGHT)
                .tooltip(Texts.translatable("ui.telretra.editor.key.palette")).build(), ORDER_TOOLBAR);
        pauseButton = button(PAUSE_KEY, actions::pause, bar.next());
        stepButton = button(STEP_KEY, actions::step, bar.next());
        stopButton = button(STOP_KEY, actions::stop, bar.next());
        if (link.inMission()) {
            button(RESET_KEY, actions::reset, bar.next());
        }
        button(CLOSE_KEY, this::m_7379_, bar.next());
        refreshToolbar();
        // A prompt that was open when the widgets were rebuilt is reopened on the new field.
        if (prompt != Prompt.NONE) {
            openPrompt(prompt);
        }
        // A rebuild keeps the focused region.
        setRegion(region);
        // Paired with editorOpen(false) in m_7861_.
        actions.editorOpen(true);
    }

    /** Apply a settings change, saving it when it differs from the current settings. */
    private void applySettings(EditorSettings changed) {
        // Compared before assignment, so the settings file is written only when something changed.
        boolean save = !changed.equals(settings);
        settings = changed;
        // A session view set by showInC wins over the saved view until viewChanged clears it.
        view = sessionView != null ? sessionView : changed.effectiveView(startingLevel, blocksEnabled);
        // High contrast reported by ClientHooks takes part in choosing the theme.
        theme = Theme.resolve(settings.theme(), ClientHooks.highContrast(f_96541_));
        textStyle = settings.dyslexicFont() ? ClientHooks.inFont(DYSLEXIC_FONT) : Style.f_131099_;
        // The text style may have changed, so the blocks layout is measured again.
        BlocksView shown = blocks;
        if (shown != null) {
            shown.layout().invalidate();
        }
        if (save) {
            settings.save(settingsFile);
        }
    }

    /**
     * A slot is {x, row, width}; rowY turns the row into a y.
     */
    private PushButton button(String key, Runnable press, int[] slot) {
        return add(PushButton.builder(Texts.translatable(key), press)
                .bounds(slot[0], rowY(slot[1]), slot[2], BUTTON_HEIGHT).build(), ORDER_TOOLBAR);
    }

    /** Top of toolbar row {@code row}, rows counted bottom-up. */
    private int rowY(int row) {
        // Row 0 sits MARGIN above the bottom and each higher row 24 pixels above it: at height
        // 300, rows 0 and 1 start at y 272 and 248.
        return f_96544_ - BUTTON_HEIGHT - MARGIN - row * (BUTTON_HEIGHT + 4);
    }

    /** Lay out the toolbar: each slot is {@code {x, row, width}}, row 0 being the bottom row. */
    static List<int[]> toolbar(int width, boolean mission) {
        // At width 800 without a mission, close is at 720 and 8 + 6·76 + 90 + 4 = 558 fits, so
        // every button is on row 0 with functions at 236 and pause, step, stop at 330, 406, 482.
        // At width 600 it does not fit: save, compile, run, functions and close go to row 1, and
        // pause, step, stop to row 0 from x 8.
        int step = BUTTON_WIDTH + 4;
        int close = width - MARGIN - BUTTON_WIDTH;
        int reset = mission ? RESET_WIDTH + 4 : 0;
        boolean oneRow = MARGIN + 6 * step + FUNCTIONS_WIDTH + 4 + reset <= close;
        int upper = oneRow ? 0 : 1;
        List<int[]> bar = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            bar.add(new int[]{MARGIN + i * step, upper, BUTTON_WIDTH});
        }
        // Functions follows the first three buttons; on one row, pause, step and stop follow it.
        int[] functions = new int[]{MARGIN + 3 * step, upper, FUNCTIONS_WIDTH};
        bar.add(functions);
        int x = oneRow ? functions[0] + FUNCTIONS_WIDTH + 4 : MARGIN;
        for (int i = 0; i < 3; i++, x += step) {
            bar.add(new int[]{x, 0, BUTTON_WIDTH});
        }
        if (mission) {
            bar.add(new int[]{x, 0, RESET_WIDTH});
            x += RESET_WIDTH + 4;
        }
        // When functions would run into close, it moves to the end of the bottom row, or onto a third row.
        if (functions[0] + FUNCTIONS_WIDTH + 4 > close) {
            boolean fits = x + FUNCTIONS_WIDTH <= width - MARGIN;
            functions[0] = fits ? x : MARGIN;
            functions[1] = fits ? 0 : 2;
        }
        // Close takes the upper row at the right edge.
        bar.add(new int[]{close, upper, BUTTON_WIDTH});
        return bar;
    }

    /** Height from the screen bottom to the status line: the toolbar rows plus the console. */
    private int bottomBar() {
        return toolbarBar() + consoleHeight();
    }

    /** Height taken by the toolbar rows. */
    private int toolbarBar() {
        // The highest row among the slots sets the height: 60 with one row, 84 with two, and 108
        // when functions is pushed to row 2.
        int rows = toolbar(f_96543_, link.inMission()).stream().mapToInt(b -> b[1]).max().orElse(0);
        return BOTTOM_BAR + rows * (BUTTON_HEIGHT + 4);
    }

    /** The console strip's height, zero when closed. */
    private int consoleHeight() {
        // One 9-pixel line per row plus the title line and 4 pixels of padding: six rows give 67
        // pixels.
        return consoleShown ? (consoleRows() + 1) * 9 + 4 : 0;
    }

    /** How many console lines the strip shows. */
    private int consoleRows() {
        // A short window showing blocks keeps fewer console rows.
        return blocksShown() && f_96544_ < SHORT_WINDOW ? CONSOLE_ROWS_BLOCKS : CONSOLE_ROWS;
    }

    @Override
    public void m_86600_() {
        // The locale is checked first, so anything built later in the tick uses the new language.
        localeListener.changed(Mc.language(f_96541_)).ifPresent(this::localeChanged);
        live.tick();
        refreshToolbar();
        refreshTabs();
        // A count of 0 never reaches this decrement, so such a message stays until replaced or
        // cleared, as the delete confirmation does.
        if (statusTicks > 0 && --statusTicks == 0) {
            statusText = null;
        }
        // The hover delay counts ticks since the mouse last moved.
        if (hoverTicks < HOVER_TICKS && ++hoverTicks == HOVER_TICKS) {
            hoverText = hoverText();
        }
        ConsolePanel console = ConsolePanel.shared();
        // Error output taken from the shared console since the last tick is narrated.
        EditorNarration.stderr(announcer, Texts::translatable,
                console.takeStderr().stream().map(ConsolePanel.Line::text).toList());
        // console.awaiting is given whether the link reports the program waiting for input; when
        // it returns true, the prompt message is announced.
        if (console.awaiting(link.awaitingInput().getAsBoolean())) {
            announcer.say(Announcer.Priority.INFO, Texts.translatable(CONSOLE_PROMPT_KEY));
        }
        // One announcement per tick.
        announcer.take().ifPresent(line -> narrate(line));
    }

    /** Show a transient status line for {@code ticks} ticks. */
    public void showStatus(Component text, int ticks) {
        // Replaces any current message and restarts its countdown.
        statusText = text;
        statusTicks = ticks;
    }

    /** The message the status line currently shows. */
    @Nullable Component shownStatus() {
        return statusText;
    }

    /** Show a status message and announce it. */
    private void status(String key, int ticks, Object... args) {
        // Shown for the given ticks and queued for narration at INFO priority.
        Component text = Texts.translatable(key, args);
        showStatus(text, ticks);
        announcer.say(Announcer.Priority.INFO, text);
    }

    private ComponentMessages messages() {
        return ComponentMessages.of(locale);
    }

    /** Open the prompt row for {@code mode}; a delete asks for confirmation on the status line instead. */
    private void openPrompt(Prompt mode) {
        TextField box = promptBox;
        if (box == null) {
            return;
        }
        if (mode == Prompt.DELETE) {
            // A delete that ProjectTabs forbids shows the reason and leaves no prompt open.
            if (refused(FileOp.DELETE, path(), "")) {
                return;
            }
            prompt = mode;
            boolean dirty = model().isDirty();
            // The confirmation has ticks 0, so it stays until closePrompt clears it; a dirty
            // buffer gets its own message key.
            status(dirty ? FILE_CONFIRM_DELETE_DIRTY_KEY : FILE_CONFIRM_DELETE_KEY, 0, path());
            refreshTabs();
            focus((TextField) null);
            return;
        }
        prompt = mode;
        if (mode == Prompt.FIND) {
            // Find starts from the selected text when there is a selection, else the previous
            // query; Replace keeps the previous query and takes the selection only when the query
            // is empty.
            findQuery = model().selection().map(s -> model().copy()).orElse(findQuery);
        } else if (mode == Prompt.REPLACE && findQuery.isEmpty()) {
            findQuery = model().selection().map(s -> model().copy()).orElse("");
        }
        // The field sits after its label.
        int labelWidth = f_96547_.m_92852_(promptLabel()) + 4;
        box.setHorizontal(MARGIN + labelWidth, f_96543_ - 2 * MARGIN - labelWidth);
        box.setNarration(promptLabel());
        // Only Find pre-fills the field; the other prompts start empty.
        box.setValue(mode == Prompt.FIND ? findQuery : "");
        box.setVisible(true);
        refreshTabs();
        focus(box);
    }

    private void closePrompt() {
        // The delete prompt uses the status line for its confirmation.
        if (prompt == Prompt.DELETE) {
            statusText = null;
        }
        prompt = Prompt.NONE;
        if (promptBox != null) {
            promptBox.setVisible(false);
        }
        refreshTabs();
        // Widget focus leaves the field and the home region of the shown view takes over.
        focus((TextField) null);
        setRegion(home());
    }

    private Component promptLabel() {
        return switch (prompt) {
            case FIND -> Texts.translatable(FIND_PROMPT_KEY);
            case REPLACE -> Texts.translatable(REPLACE_PROMPT_KEY, findQuery);
            case CREATE -> Texts.translatable(FILE_NEW_KEY);
            case RENAME -> Texts.translatable(FILE_RENAME_KEY, path());
            case DELETE, NONE -> Texts.empty();
        };
    }

    /** Refuse a file operation the tabs forbid, showing why. */
    private boolean refused(FileOp op, String path, String to) {
        // ProjectTabs returns a message key when the operation is not allowed; the message names
        // the target when there is one, else the path.
        Optional<String> key = tabs.refuse(op, path, to);
        String named = to.isEmpty() ? path : to;
        key.ifPresent(k -> status(k, STATUS_TICKS, k.endsWith("too_many")
                ? Integer.toString(8) : named));
        return key.isPresent();
    }

    /** Confirm an open file prompt with {@code name}; a delete ignores the name. */
    private void confirmFile(String name) {
        switch (prompt) {
            case CREATE -> {
                if (refused(FileOp.CREATE, name, "")) {
                    return;
                }
                // The new file becomes the active tab once the server reports it.
                awaitedPath = name;
                actions.fileOperation(FileOp.CREATE, name, "");
            }
            case RENAME -> {
                if (refused(FileOp.RENAME, path(), name)) {
                    return;
                }
                // Every dirty buffer is saved before the rename is requested; awaitedPath then
                // waits for the new name to be reported.
                saveAll();
                awaitedPath = name;
                actions.fileOperation(FileOp.RENAME, path(), name);
            }
            case DELETE -> {
                // ProjectTabs is told first, then the actions are asked to delete.
                tabs.confirmDelete(path());
                actions.fileOperation(FileOp.DELETE, path(), "");
            }
            default -> {
            }
        }
        // Refused cases returned above, so their prompt stays open with the reason on the status
        // line; every other case closes it.
        closePrompt();
    }

    /** Live match count while the find query is typed. */
    private void promptEdited(String text) {
        // Only Find counts matches while typing; the count is shown, not announced.
        if (prompt == Prompt.FIND) {
            findQuery = text;
            showStatus(Texts.translatable(FIND_COUNT_KEY, model().find(text).size()), STATUS_TICKS);
        }
    }

    private void confirmPrompt(boolean control) {
        TextField box = promptBox;
        if (box == null) {
            return;
        }
        switch (prompt) {
            case FIND -> {
                findQuery = box.getValue();
                // find sets the matches, findNext moves to the next one, and matchCount gives how
                // many the model holds.
                model().find(findQuery);
                model().findNext();
                status(FIND_COUNT_KEY, STATUS_TICKS, model().matchCount());
            }
            case REPLACE -> {
                // control is passed on to replace; the number replaced is shown and announced.
                int replaced = model().replace(findQuery, box.getValue(), control);
                status(FIND_REPLACED_KEY, STATUS_TICKS, replaced);
            }
            // Names are stripped of surrounding whitespace before any check.
            case CREATE, RENAME -> confirmFile(box.getValue().strip());
            case DELETE -> confirmFile("");
            default -> {
            }
        }
        // The caret may have moved to a match or a replacement, so it is scrolled into view.
        scrollToCaret();
    }

    private boolean promptKeyPressed(KeyInput event) {
        // Only Escape and the Enter keys are handled; other keys are reported as unhandled.
        switch (event.key()) {
            case GLFW.GLFW_KEY_ESCAPE -> closePrompt();
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> confirmPrompt(event.hasControlDown());
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Refresh the button states, and announce a change of the miner's state. */
    private void refreshToolbar() {
        VisualState visual = link.state().get();
        VisualState last = lastVisual;
        // Moving between busy states is not announced.
        if (last != null && visual != last && (!BUSY.contains(visual) || !BUSY.contains(last))) {
            announcer.say(switch (visual) {
                case FAULTED, OVERHEATED, EMERGENCY_STOP -> Announcer.Priority.FAULT;
                case PAUSED -> Announcer.Priority.PAUSE;
                default -> Announcer.Priority.INFO;
            }, Texts.translatable(STATE_KEY_PREFIX + visual.name().toLowerCase(Locale.ROOT)));
        }
        lastVisual = visual;
        // ToolbarState gets the state, whether a miner is present, whether any diagnostic is an
        // error, and the mission flag.
        ToolbarState state = toolbarState(visual);
        setActive(runButton, state.run());
        setActive(pauseButton, state.pause());
        setActive(stepButton, state.step());
        setActive(stopButton, state.stop());
    }

    private ToolbarState toolbarState(VisualState visual) {
        boolean errors = model().diagnostics().stream().anyMatch(Marker::error);
        return ToolbarState.of(visual, link.present(), errors, link.inMission());
    }

    private static void setActive(@Nullable PushButton button, boolean active) {
        if (button != null) {
            button.setActive(active);
        }
    }

    @Override
    public void m_7861_() {
        // The worker is shut down so no diagnostics task outlives the screen; editorOpen(false)
        // pairs with the call in m_7856_.
        worker.shutdownNow();
        actions.editorOpen(false);
        super.m_7861_();
    }

    private void save() {
        saveAll();
    }

    private void compile() {
        // Every dirty buffer is saved before the focused file's path and text are sent.
        saveAll();
        actions.compile(path(), model().text());
    }

    private void run() {
        // ToolbarState decides what Run means now: move to the first error, resume, or send a new
        // run; any other outcome does nothing.
        switch (toolbarState(link.state().get()).onRun()) {
            case FOCUS_FIRST_ERROR -> {
                // When focusFirstError returns false, scroll and focus stay as they were.
                if (model().focusFirstError()) {
                    scrollToCaret();
                    focusRegion(home());
                }
            }
            case RESUME -> {
                saveAll();
                // The shown black box belongs to the stop the run leaves.
                hideBox();
                boxStale = true;
                actions.resume();
            }
            case SEND -> {
                saveAll();
                // The shown black box belongs to the previous run.
                hideBox();
                boxStale = true;
                // A new run drops any held report and clears the shared console before sending.
                heldReport = null;
                ConsolePanel.shared().clear();
                actions.run(path(), model().text());
                // The run is counted against the view it was started from.
                countBlockRun();
            }
            default -> {
            }
        }
    }

    /** Count a run from the current view, announcing the archive once it is due. */
    private void countBlockRun() {
        // archiveShown is recorded in the same settings that applySettings then saves, so the
        // archive message comes once.
        EditorSettings counted = settings.withRunFrom(view);
        if (counted.archiveDue()) {
            counted = counted.withArchiveShown();
            status("ui.telretra.editor.blocks.archive", ARCHIVE_TICKS);
        }
        applySettings(counted);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        // Every dirty buffer is saved before the screen closes.
        saveAll();
        super.m_7379_();
        // A report held while the black box was open is opened on close.
        openHeldReport();
    }

    /**
     * Show a black box report.<br>
     * A report from the same place as the shown one replaces it in place, keeping the selected frame; a snapshot is
     * stored without revealing or focusing it.
     */
    public void showBlackBox(BlackBoxData data) {
        // After a run or resume, boxStale makes previous null, so the new report never takes over
        // the old box's frame.
        BlackBoxModel previous = boxStale ? null : box;
        boxStale = false;
        BlackBoxModel shown = BlackBoxModel.of(data);
        // Same place: the new data keeps the selected frame and the variable index is clamped to
        // the new rows, so 7 becomes 4 with five rows; nothing is revealed or announced.
        if (previous != null && previous.samePlace(shown)) {
            BlackBoxModel refreshed = shown.select(previous.stack().selected());
            box = refreshed;
            variable = Numbers.clamp(variable, 0, Math.max(0,
                    refreshed.stack().variables().rows().size() - 1));
            return;
        }
        box = shown;
        variable = 0;
        // A snapshot replaces box but leaves the shown file, focus and announcements alone.
        if (data.cause() == BlackBoxData.Cause.SNAPSHOT) {
            return;
        }
        reveal(shown);
        // Focus moves to the box only when it was hidden; an open box keeps the current focus.
        if (!boxShown) {
            boxShown = true;
            focusRegion(Region.BOX);
        }
        announcer.say(shown.priority(), BlackBoxPanel.text(shown.announcement()));
    }

    /** Whether the black box is shown. */
    public boolean blackBoxOpen() {
        return box != null && boxShown;
    }

    /** Open a report now, or hold it until the black box is closed. */
    public void holdReport(Runnable open) {
        // While the box is open the report waits; a later report replaces an earlier held one.
        if (blackBoxOpen()) {
            heldReport = open;
        } else {
            open.run();
        }
    }

    private void openHeldReport() {
        // The field is cleared before the report runs, and every dirty buffer is saved first.
        Runnable open = heldReport;
        heldReport = null;
        if (open != null) {
            saveAll();
            open.run();
        }
    }

    /** Show the report's source: switch to its file and scroll its line to the middle. */
    private void reveal(BlackBoxModel shown) {
        // Tabs switch only when the file differs and activation succeeds; scrolling happens only
        // when that file is then current and the line is positive.
        if (!shown.file().equals(path()) && tabs.activate(shown.file())) {
            tabChanged();
        }
        if (shown.file().equals(path()) && shown.line() > 0) {
            firstLine = clampFirstLine(rowOf(shown.line() - 1) - visibleLines() / 2);
        }
    }

    /** Show or hide the black box. */
    private void toggleBox() {
        // Without a report there is nothing to show.
        if (box == null) {
            return;
        }
        if (boxShown) {
            closeBox();
        } else {
            boxShown = true;
            focusRegion(Region.BOX);
        }
    }

    /** Hide the black box and announce it. */
    private void closeBox() {
        announcer.say(Announcer.Priority.FOCUS, Texts.translatable("ui.telretra.blackbox.narration.hidden"));
        hideBox();
    }

    /** Hide the black box without announcing, moving focus home if it was inside. */
    private void hideBox() {
        // Focus in the box or its variables panel would rest on a hidden region, so it goes home.
        boxShown = false;
        if (region == Region.BOX || region == Region.VARIABLES) {
            focusRegion(home());
        }
    }

    /** Send a debugger command for the caret's line, and show and announce it. */
    private void debugChord(String sheetKey) {
        // Any other sheet key falls back to STEP_INTO; the caret's line is sent one-based.
        DebugOp op = switch (sheetKey) {
            case "breakpoint" -> DebugOp.BREAKPOINT_TOGGLE;
            case "step_over" -> DebugOp.STEP_OVER;
            case "step_out" -> DebugOp.STEP_OUT;
            case "slow" -> DebugOp.SLOW_TOGGLE;
            default -> DebugOp.STEP_INTO;
        };
        actions.debug(op, path(), model().caret().line() + 1);
        // The shown and announced text uses the same key as the shortcut's label.
        Component said = Texts.translatable("ui.telretra.editor.key." + sheetKey);
        showStatus(said, STATUS_TICKS);
        announcer.say(Announcer.Priority.STEP, said);
    }

    /** The keys the black box handles; false leaves the key unhandled. */
    private boolean boxKeyPressed(int key) {
        BlackBoxModel shown = box;
        if (shown == null) {
            return false;
        }
        switch (key) {
            // Escape hides the box, then opens a report held while it was shown.
            case GLFW.GLFW_KEY_ESCAPE -> {
                closeBox();
                openHeldReport();
            }
            case GLFW.GLFW_KEY_R -> {
                // R is handled only while a report is held.
                if (heldReport == null) {
                    return false;
                }
                openHeldReport();
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // Enter opens the codex for the box's code, and is left unhandled when the code is
                // empty.
                if (shown.box().code().isEmpty()) {
                    return false;
                }
                actions.openCodex(shown.box().code());
            }
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT -> {
                boolean back = key == GLFW.GLFW_KEY_LEFT;
                // Left asks to rewind and Right to go forward, each only when the model allows it;
                // at the edge only a narration is given.
                if (back ? shown.canRewind() : shown.canForward()) {
                    actions.debug(back ? DebugOp.REWIND : DebugOp.FORWARD,
                            path(), 1);
                } else {
                    announcer.say(Announcer.Priority.STEP,
                            Texts.translatable("ui.telretra.blackbox.narration.edge"));
                }
            }
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN -> {
                int step = key == GLFW.GLFW_KEY_UP ? -1 : 1;
                // The frame index is kept at 0 or above before select gets it; the new frame's
                // source is revealed and its function, file and line announced.
                BlackBoxModel next = shown.select(Math.max(0, shown.stack().selected() + step));
                box = next;
                // Variable selection restarts at the first row of the new frame.
                variable = 0;
                reveal(next);
                next.stack().rows().stream().filter(CallStackModel.Row::selected).findFirst()
                        .ifPresent(frame -> announcer.say(Announcer.Priority.FOCUS,
                                Texts.translatable("ui.telretra.debug.stack.frame",
                                        frame.function(), frame.file(), frame.line())));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** The variables panel's keys: Up and Down move through its rows, the rest go to the black box. */
    private boolean variablesKeyPressed(int key) {
        BlackBoxModel shown = box;
        if (shown == null) {
            return false;
        }
        return switch (key) {
            // Left and Right are not passed to the box, so rewind and forward do not fire from
            // this panel.
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT -> false;
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN -> {
                int last = shown.stack().variables().rows().size() - 1;
                // With three rows, Down from row 2 stays at 2 and Up from row 0 stays at 0; an
                // empty list keeps 0.
                variable = Numbers.clamp(variable + (key == GLFW.GLFW_KEY_UP ? -1 : 1),
                        0, Math.max(0, last));
                sayVariable();
                yield true;
            }
            default -> boxKeyPressed(key);
        };
    }

    /** Announce the selected variable row. */
    private void sayVariable() {
        BlackBoxModel shown = box;
        if (shown == null) {
            return;
        }
        List<VariablesModel.Row> rows = shown.stack().variables().rows();
        // The index is clamped again, since the rows may have changed after it was set.
        if (!rows.isEmpty()) {
            announcer.say(Announcer.Priority.FOCUS,
                    rows.get(Numbers.clamp(variable, 0, rows.size() - 1))
                            .narration(Texts::translatable));
        }
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    protected void setInitialFocus() {
        // Focus follows the regions instead.
    }

    /** Set the focused region; only the input line and the toolbar take keyboard focus of their own. */
    private void setRegion(Region next) {
        region = next;
        // The input line takes focus only in INPUT; the toolbar focuses the save button, and every
        // other region clears widget focus.
        input.setFocused(next == Region.INPUT);
        if (next == Region.TOOLBAR && firstButton != null) {
            setInitialFocus(firstButton);
        } else {
            focus((TextField) null);
        }
    }

    private void focusRegion(Region next) {
        // Unlike setRegion, this announces the region, and for the panel, variables and palette
        // also the selected item.
        setRegion(next);
        announcer.say(Announcer.Priority.FOCUS,
                Texts.translatable(FOCUS_KEY_PREFIX + next.name().toLowerCase(Locale.ROOT)));
        if (next == Region.PANEL) {
            selectedMarker().ifPresent(marker -> EditorNarration.panelLine(announcer, Texts::translatable, marker));
        }
        if (next == Region.VARIABLES) {
            sayVariable();
        }
        if (next == Region.PALETTE) {
            sayRow(blocksView());
        }
    }

    /** Move focus to the next shown region, {@code direction} being ±1. */
    private void cycleRegion(int direction) {
        // INPUT and TOOLBAR are never skipped, so the loop ends. Going forward from CODE with
        // blocks hidden, an empty panel and the box closed, BLOCKS, PALETTE, BOX, VARIABLES and
        // PANEL are skipped, landing on CONSOLE when shown, else INPUT.
        List<Region> regions = List.of(Region.values());
        int index = regions.indexOf(region);
        do {
            index = Math.floorMod(index + direction, regions.size());
        } while (regions.get(index) == Region.CODE && !codeShown()
                || (regions.get(index) == Region.BLOCKS || regions.get(index) == Region.PALETTE) && !blocksShown()
                || regions.get(index) == Region.PANEL && panelRows() == 0
                || regions.get(index) == Region.CONSOLE && !consoleShown
                || (regions.get(index) == Region.BOX || regions.get(index) == Region.VARIABLES)
                && !blackBoxOpen());
        focusRegion(regions.get(index));
    }

    @Override
    protected KeyInput readKey(KeyInput pressed) {
        // The key code is replaced by the one KeyDecoder gives for the active layout; scancode and
        // modifiers pass through.
        return new KeyInput(KeyDecoder.layoutKey(pressed.key(), TelretraKeys.layoutName(pressed)), pressed.scancode(),
                pressed.modifiers(), pressed.shortcutMask());
    }

    @Override
    protected boolean keyPressed(KeyInput event) {
        // Caret counts are compared only if the same model is still current, since a key that
        // switched tabs would compare two files.
        EditorModel before = model();
        int carets = before.extraCarets().size();
        boolean handled = dispatchKey(event);
        // Announce a change in the number of carets.
        if (model() == before) {
            EditorNarration.carets(announcer, Texts::translatable,
                    carets, before.extraCarets().size());
        }
        return handled;
    }

    private boolean dispatchKey(KeyInput event) {
        boolean control = event.hasControlDown();
        int key = event.key();
        // AltGr combinations never act as chords or commands; they go straight to ignoreKey.
        if (KeyDecoder.isAltGr(event.modifiers())) {
            return ignoreKey();
        }
        // An open prompt, then an open palette, take every key before any chord below.
        if (prompt != Prompt.NONE) {
            return promptKeyPressed(event);
        }
        if (palette != null) {
            return paletteKeyPressed(key);
        }
        // Escape closes the sheet; other keys still work while it is open.
        if (sheetOpen && key == GLFW.GLFW_KEY_ESCAPE) {
            sheetOpen = false;
            return true;
        }
        // Escape cancels a press in the blocks view before it closes anything.
        BlocksView pressing = blocks;
        if (key == GLFW.GLFW_KEY_ESCAPE && pressing != null && pressing.pressing()) {
            pressing.cancel();
            return true;
        }
        // Each press turns a page; past the last page the sheet closes.
        if (KeyDecoder.isHelp(key)) {
            // With three pages, presses show pages 0, 1 and 2, and the fourth closes the sheet;
            // sheetPages returns at least one page.
            sheetPage = sheetOpen ? sheetPage + 1 : 0;
            sheetOpen = sheetPage < sheetPages().size();
            return true;
        }
        if (KeyDecoder.isRun(key)) {
            run();
            return true;
        }
        if (KeyDecoder.isPalette(key)) {
            togglePalette();
            return true;
        }
        // A debugger chord, which can depend on Shift, sends its command for the caret's line.
        Optional<String> debugger = KeyDecoder.debuggerKey(key, event.hasShiftDown());
        if (debugger.isPresent()) {
            debugChord(debugger.get());
            return true;
        }
        if (KeyDecoder.isSlowToggle(key, control)) {
            debugChord("slow");
            return true;
        }
        // Without blocks enabled, this chord is not claimed and goes on to the later checks.
        if (KeyDecoder.isViewCycle(key, control) && blocksEnabled) {
            cycleView();
            return true;
        }
        if (KeyDecoder.isBoxToggle(key)) {
            toggleBox();
            return true;
        }
        if (KeyDecoder.isFocusCycle(key)) {
            cycleRegion(event.hasShiftDown() ? -1 : 1);
            return true;
        }
        Optional<FileOp> fileChord = KeyDecoder.fileChord(key, event.modifiers());
        if (fileChord.isPresent()) {
            openPrompt(switch (fileChord.get()) {
                case CREATE -> Prompt.CREATE;
                case RENAME -> Prompt.RENAME;
                case DELETE -> Prompt.DELETE;
            });
            return true;
        }
        int tabStep = KeyDecoder.tabStep(key, event.modifiers());
        // The step is applied to ProjectTabs, then selectTab is called with the path now current.
        if (tabStep != 0) {
            tabs.cycle(tabStep);
            selectTab(path());
            return true;
        }
        // The save chord runs compile, which saves every dirty buffer and then compiles.
        if (KeyDecoder.isSave(key, control)) {
            compile();
            return true;
        }
        if (KeyDecoder.isPanelToggle(key, control)) {
            // The panel's open state is a saved setting, unlike the console's, which lasts only
            // for this screen.
            applySettings(settings.withPanelOpen(!settings.panelOpen()));
            return true;
        }
        if (KeyDecoder.isConsoleToggle(key, control)) {
            consoleShown = !consoleShown;
            // Hiding the console while it has focus sends focus home.
            if (!consoleShown && region == Region.CONSOLE) {
                focusRegion(home());
            }
            return true;
        }
        int step = KeyDecoder.fontStep(key, control);
        // In the blocks view the font keys zoom the blocks; elsewhere they scale the text.
        if (step != 0 && (region == Region.BLOCKS || region == Region.PALETTE)) {
            zoom(step);
            return true;
        }
        if (step != 0) {
            // stepFontScale moves one scale step; the button is set to match and the new value
            // announced.
            applySettings(settings.stepFontScale(step));
            if (fontButton != null) {
                fontButton.setValue(settings.fontScale());
                announcer.say(Announcer.Priority.INFO, CommonComponents.m_178393_(
                        Texts.translatable(FONT_SCALE_KEY), fontButton.getMessage()));
            }
            return true;
        }
        // Keys no chord claimed go to the focused region; the box, variables, panel and console
        // fall back to ignoreKey when they do not handle a key.
        return switch (region) {
            case CODE -> codeKeyPressed(event);
            case BLOCKS -> blocksKeyPressed(event);
            case PALETTE -> paletteColumnKeyPressed(event);
            case BOX -> boxKeyPressed(key) || ignoreKey();
            case VARIABLES -> variablesKeyPressed(key) || ignoreKey();
            case PANEL -> panelKeyPressed(key) || ignoreKey();
            case CONSOLE -> consoleKeyPressed(key) || ignoreKey();
            case INPUT -> inputKeyPressed(key);
            case TOOLBAR -> toolbarKeyPressed(event);
        };
    }

    /** The console's keys: Up and Down read through the output, announcing each line. */
    private boolean consoleKeyPressed(int key) {
        // Escape closes the screen; Up passes 1 and Down −1 to read, with the number of shown
        // rows, and a line read is narrated.
        switch (key) {
            case GLFW.GLFW_KEY_ESCAPE -> m_7379_();
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN -> ConsolePanel.shared()
                    .read(key == GLFW.GLFW_KEY_UP ? 1 : -1, consoleRows())
                    .ifPresent(line -> EditorNarration.consoleLine(announcer, Texts::translatable, line.text()));
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Keys while the code has focus: the completion's link, go to definition, then the editing commands. */
    private boolean codeKeyPressed(KeyInput event) {
        // Ctrl+Enter opens the documentation link only while a completion is open; otherwise it
        // falls through to the decoded commands.
        if (event.hasControlDown() && (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER)
                && model().completion().isPresent()) {
            model().openDocLink();
            return true;
        }
        if (KeyDecoder.isDefinition(event.key(), event.modifiers())) {
            goToDefinition(model().caret());
            return true;
        }
        Optional<KeyCommand> command = KeyDecoder.decode(event.key(), event.modifiers());
        if (command.isEmpty()) {
            return false;
        }
        // Escape goes to the model while there is a popup or extra carets; only with neither does
        // it close the screen.
        if (command.get() == KeyCommand.ESCAPE && !model().hasPopup() && !model().hasExtraCarets()) {
            m_7379_();
            return true;
        }
        switch (command.get()) {
            // Copy and cut put the model's copied text on the clipboard, and cut then removes it;
            // a refused paste shows its reason.
            case COPY -> Mc.setClipboard(f_96541_, model().copy());
            case CUT -> {
                Mc.setClipboard(f_96541_, model().copy());
                model().cut();
            }
            case PASTE -> refusal(model().paste(Mc.clipboard(f_96541_)));
            case FIND -> openPrompt(Prompt.FIND);
            case REPLACE -> openPrompt(Prompt.REPLACE);
            default -> model().apply(command.get(), event.hasShiftDown());
        }
        BlocksView shown = blocks;
        // Undo and redo change the text outside the blocks view, so a blocks view of this file is
        // projected again at once.
        if (shown != null && blocksPath.equals(path())
                && (command.get() == KeyCommand.UNDO || command.get() == KeyCommand.REDO)) {
            reproject(shown);
        }
        scrollToCaret();
        return true;
    }

    /** Escape from the toolbar closes the screen. */
    private boolean toolbarKeyPressed(KeyInput event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            m_7379_();
            return true;
        }
        return false;
    }

    /** Show and announce why a text import was refused. */
    private void refusal(Optional<TextImport.Refused> refused) {
        // The refusal's key and arguments are rendered in the editor's locale and shown inside the
        // status line key.
        refused.ifPresent(r -> status("ui.telretra.editor.status.line", STATUS_TICKS,
                messages().literal(new MessageKey(r.key()), r.arguments())));
    }

    /** Open or close the function palette over the code. */
    private void togglePalette() {
        // A second toggle closes the palette; an open prompt is closed before it opens, since both
        // take every key.
        if (palette != null) {
            palette = null;
            return;
        }
        if (prompt != Prompt.NONE) {
            closePrompt();
        }
        // The blocks view has its own palette column.
        if (shownView() == EditorSettings.ViewChoice.BLOCKS) {
            blocksView().openCategory(PaletteCategory.AUTOMATON);
            focusRegion(Region.PALETTE);
            return;
        }
        // The unlocked API functions, each with its documentation summary.
        List<PaletteRow> rows = new ArrayList<>();
        // Entries without the API documentation prefix are left out; a missing summary becomes an
        // empty string.
        for (ApiTabModel.Entry entry : ApiTabModel.of(profile, LibraryIndexes.standard()).unlocked()) {
            if (entry.docKey().startsWith(API_DOC_PREFIX)) {
                String summary = model().documentation(entry.docKey(), locale.code()).orElse("");
                rows.add(new PaletteRow(entry.signature(), summary, entry.snippet()));
            }
        }
        // An empty list gets a heading row, which has no snippet, so it cannot be selected or
        // inserted.
        if (rows.isEmpty()) {
            rows.add(heading(PALETTE_EMPTY_KEY));
        }
        paletteFunctions = rows;
        paletteFilter = "";
        // The sheet is closed, since the palette covers the same area from textTop to sheetBottom.
        sheetOpen = false;
        announcer.say(Announcer.Priority.FOCUS, Texts.translatable(PALETTE_TITLE_KEY));
        announcer.say(Announcer.Priority.FOCUS, Texts.translatable(PALETTE_HINT_KEY));
        refilterPalette();
    }

    /** Rebuild the palette rows under the filter: the functions first, then the library under its heading. */
    private void refilterPalette() {
        // With functions printf and puts and filter pr, one function is kept, so paletteCalls is
        // 1; library rows follow under their heading when any match.
        List<PaletteRow> rows = new ArrayList<>(filterPalette(paletteFunctions, paletteFilter));
        paletteCalls = rows.size();
        if (!library.isEmpty()) {
            List<PaletteRow> codes = new ArrayList<>();
            codes.add(heading(PALETTE_LIBRARY_KEY));
            codes.addAll(library);
            rows.addAll(filterPalette(codes, paletteFilter));
        }
        palette = rows;
        // Selection restarts before the first row, and movePalette(1) picks the first insertable
        // row or announces the empty state.
        paletteRow = -1;
        paletteTop = 0;
        movePalette(1);
    }

    /** The rows whose label holds the filter, keeping only the headings that have a kept row beneath them. */
    static List<PaletteRow> filterPalette(List<PaletteRow> rows, String filter) {
        // Matching ignores case and looks at the label only. A heading (empty snippet) is held
        // until a matching row follows and is then added once: for Library, abs, atoi with filter
        // to, the result is Library, atoi.
        if (filter.isEmpty()) {
            return rows;
        }
        String wanted = filter.toLowerCase(Locale.ROOT);
        List<PaletteRow> kept = new ArrayList<>();
        PaletteRow heading = null;
        for (PaletteRow row : rows) {
            if (row.snippet().isEmpty()) {
                heading = row;
            } else if (row.label().toLowerCase(Locale.ROOT).contains(wanted)) {
                if (heading != null) {
                    kept.add(heading);
                    heading = null;
                }
                kept.add(row);
            }
        }
        return kept;
    }

    private static PaletteRow heading(String key) {
        // A heading is a row with empty snippet and summary; the empty snippet is how the palette
        // tells headings from entries.
        return new PaletteRow(Texts.translatable(key).getString(), "", "");
    }

    private boolean paletteKeyPressed(int key) {
        switch (key) {
            case GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_KEY_F4 -> palette = null;
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN -> movePalette(key == GLFW.GLFW_KEY_UP ? -1 : 1);
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> insertPaletteRow(paletteRow);
            // Backspace drops the filter's last character and refilters; with an empty filter it
            // does nothing.
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (!paletteFilter.isEmpty()) {
                    paletteFilter = paletteFilter.substring(0, paletteFilter.length() - 1);
                    refilterPalette();
                }
            }
            // The palette is modal: every other key is consumed.
            default -> {
            }
        }
        return true;
    }

    /** Move the selection to the nearest insertable row {@code by} steps away, and announce it. */
    private void movePalette(int by) {
        List<PaletteRow> rows = palette;
        if (rows == null) {
            return;
        }
        // Headings are skipped; when no insertable row lies in that direction the selection stays,
        // so Up from the first function keeps it.
        for (int i = paletteRow + by; i >= 0 && i < rows.size(); i += by) {
            if (!rows.get(i).snippet().isEmpty()) {
                paletteRow = i;
                break;
            }
        }
        // Scroll so the selected row stays drawn.
        paletteTop = paletteFirst();
        // -1 remains only when no row is insertable, so the empty message or the filter is
        // announced.
        if (paletteRow >= 0) {
            PaletteRow row = rows.get(paletteRow);
            announcer.say(Announcer.Priority.FOCUS, row.summary().isEmpty()
                    ? Texts.literal(row.label())
                    : Texts.translatable(PALETTE_ROW_KEY, row.label(), row.summary()));
        } else {
            announcer.say(Announcer.Priority.FOCUS, paletteFilter.isEmpty()
                    ? Texts.translatable(PALETTE_EMPTY_KEY)
                    : Texts.translatable(PALETTE_FILTER_KEY, paletteFilter));
        }
    }

    /** Insert the row at {@code index}, close the palette, and focus the home region. */
    private void insertPaletteRow(int index) {
        List<PaletteRow> rows = palette;
        // An index out of range, including -1 from a miss, or a heading row does nothing and
        // leaves the palette open.
        if (rows == null || index < 0 || index >= rows.size() || rows.get(index).snippet().isEmpty()) {
            return;
        }
        palette = null;
        String snippet = rows.get(index).snippet();
        // Functions go in as a statement at the caret; library rows go in at the top level.
        refusal(index < paletteCalls ? model().insertStatement(snippet) : model().insertTopLevel(snippet));
        scrollToCaret();
        focusRegion(home());
    }

    /** The diagnostic panel's keys: Enter opens the selected diagnostic's codex page, Up and Down move between them. */
    private boolean panelKeyPressed(int key) {
        switch (key) {
            // Escape closes the screen; Enter opens the codex page of the diagnostic the panel
            // shows.
            case GLFW.GLFW_KEY_ESCAPE -> m_7379_();
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER ->
                    selectedMarker().ifPresent(marker -> actions.openCodex(marker.code()));
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN -> {
                // The panel shows the diagnostic at the caret, so the caret moves to the next one.
                EditorNarration.neighbour(model().diagnostics(), model().caret().line(), key == GLFW.GLFW_KEY_UP)
                        .ifPresent(marker -> {
                            model().moveCaret(new TextPosition(marker.line(), marker.column()), false);
                            scrollToCaret();
                        });
                // The panel shows the marker DiagnosticPanel picks for the new caret line, so it
                // is announced after the move.
                selectedMarker().ifPresent(marker -> EditorNarration.panelLine(announcer, Texts::translatable, marker));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Keys in the input line; it consumes every key. */
    private boolean inputKeyPressed(int key) {
        switch (key) {
            case GLFW.GLFW_KEY_ESCAPE -> m_7379_();
            // Enter sends the line when the input line gives one back.
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> input.submit().ifPresent(this::sendLine);
            case GLFW.GLFW_KEY_BACKSPACE -> input.backspace();
            default -> {
            }
        }
        return true;
    }

    /** Send a submitted line; when the programme is not reading, say that it was queued. */
    private void sendLine(String line) {
        // The line goes to the actions and into the shared console; when the console is not taking
        // input, a queued notice is shown.
        ConsolePanel console = ConsolePanel.shared();
        actions.input(line);
        console.submit(line);
        if (!console.inputEnabled()) {
            status(CONSOLE_QUEUED_KEY, STATUS_TICKS);
        }
    }

    @Override
    protected boolean charTyped(int codepoint, int modifiers) {
        // Only printable characters up to U+FFFF are typed, as one char; other codepoints, such as
        // U+1F600, are consumed without effect.
        if (codepoint >= 0x20 && codepoint != 0x7F && codepoint <= 0xFFFF) {
            // With a prompt open, the character is left to the text field.
            if (prompt != Prompt.NONE) {
                return false;
            }
            if (palette != null) {
                // Typing filters the palette.
                paletteFilter += (char) codepoint;
                refilterPalette();
                return true;
            }
            switch (region) {
                case CODE -> {
                    model().type((char) codepoint);
                    scrollToCaret();
                }
                case INPUT -> input.type((char) codepoint);
                case BLOCKS -> {
                    BlocksView shown = blocks;
                    FieldEditor editing = shown == null ? null : shown.field();
                    // In the blocks region, characters go only to an open field.
                    if (editing == null) {
                        return false;
                    }
                    editing.type((char) codepoint);
                }
                default -> {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    // ── Pointer interaction ──────────────────────────────────────────────────────────────────────

    @Override
    protected boolean mouseClicked(MouseInput event) {
        if (palette != null) {
            // A click inside the palette inserts the row under it; one outside closes it.
            if (event.x() >= MARGIN && event.x() < f_96543_ - MARGIN
                    && event.y() >= textTop() && event.y() < sheetBottom()) {
                insertPaletteRow(paletteRowAt(event.x(), event.y()));
                return true;
            }
            palette = null;
            // A click on the functions button only closes the palette rather than reopening it.
            PushButton functions = functionsButton;
            if (functions != null && functions.isMouseOver(event.x(), event.y())) {
                return true;
            }
        }
        // Widgets take the click first; after it, widget focus goes to the prompt field only for
        // prompts that use it.
        if (clickWidgets()) {
            focus(prompt == Prompt.NONE || prompt == Prompt.DELETE ? null : promptBox);
            return true;
        }
        // docLink is set by the last drawCompletion, so it matches what was on screen.
        int[] doc = docLink;
        if (doc != null && event.x() >= doc[0] && event.x() < doc[3] && event.y() >= doc[1] && event.y() < doc[2]) {
            model().openDocLink();
            return true;
        }
        int inputTop = inputTop();
        if (event.y() >= inputTop && event.y() < inputTop + INPUT_HEIGHT
                && event.x() >= MARGIN && event.x() < f_96543_ - MARGIN) {
            focusRegion(Region.INPUT);
            return true;
        }
        int consoleTop = consoleTop();
        if (consoleShown && event.y() >= consoleTop && event.y() < consoleTop + consoleHeight()
                && event.x() >= MARGIN && event.x() < f_96543_ - MARGIN) {
            focusRegion(Region.CONSOLE);
            return true;
        }
        int panelTop = textBottom();
        if (event.y() >= panelTop && event.y() < panelTop + panelHeight()) {
            focusRegion(Region.PANEL);
            // A click on the codex line opens the diagnostic's codex page; rows are measured at the panel's scale.
            int row = (int) ((event.y() - panelTop - 2) / (9 * settings.fontScale()));
            // At scale 1.5, a click 20 pixels below the panel top is row (20 − 2) / 13.5 = 1; only
            // the codex row opens the codex.
            selectedMarker()
                    .filter(marker -> row == DiagnosticPanel.codexLine(panelRows(marker), codexLabel()))
                    .ifPresent(marker -> actions.openCodex(marker.code()));
            return true;
        }
        // The black box panel covers the right part of the code area while open.
        if (blackBoxOpen() && event.x() >= boxLeft() && event.x() < f_96543_ - MARGIN
                && event.y() >= textTop() && event.y() < textBottom()) {
            focusRegion(Region.BOX);
            return true;
        }
        // The border is checked before the blocks and code areas on either side of it.
        if (event.isLeft() && onBorder(event.x(), event.y())) {
            pressBorder();
            return true;
        }
        if (blocksShown() && event.x() >= MARGIN && event.x() < blocksRight()
                && event.y() >= textTop() && event.y() < textBottom()) {
            return blocksClicked(event);
        }
        // Clicks left of the code pane, or with the code hidden, are not handled here.
        if (!codeShown() || event.x() < codeLeft()) {
            return false;
        }
        if (region != Region.CODE) {
            focusRegion(home());
        }
        // The text is drawn scaled, so the click maps back to unscaled coordinates.
        float scale = settings.fontScale();
        // At scale 2, a click 100 pixels right of codeLeft is x 50 in text units.
        double localX = (event.x() - codeLeft()) / scale;
        if (event.y() < textTop() || event.y() >= textBottom()) {
            return false;
        }
        int line = lineAt(event.y());
        if (localX < textLeft()) {
            // A click in the gutter toggles the fold on that line.
            if (line >= 0 && model().folds().isFoldable(line)) {
                model().toggleFold(line);
                scrollToCaret();
                return true;
            }
            return false;
        }
        PieceTable buffer = model().buffer();
        if (line < 0) {
            // Below the last line: the last visible line.
            List<Integer> visible = model().visibleLines();
            line = visible.get(visible.size() - 1);
        }
        String lineText = buffer.line(line);
        // The length of clip's result for the clicked width is taken as the column.
        int column = clip(lineText, (int) localX - textLeft()).length();
        // Ctrl+click goes to the definition instead of moving the caret; Shift extends the
        // selection.
        if (event.hasControlDown()) {
            goToDefinition(new TextPosition(line, column));
            return true;
        }
        model().moveCaret(new TextPosition(line, column), event.hasShiftDown());
        return true;
    }

    /** Go to the definition of the symbol at {@code at}, switching tabs when it is in another file. */
    private void goToDefinition(TextPosition at) {
        // The status says none when the model finds nothing, or when the other file cannot be
        // activated.
        Optional<Location> location = model().goToDefinition(at);
        if (location.isEmpty()) {
            status(DEFINITION_NONE_KEY, STATUS_TICKS);
            return;
        }
        Location found = location.get();
        if (!found.path().equals(path())) {
            if (!tabs.activate(found.path())) {
                status(DEFINITION_NONE_KEY, STATUS_TICKS);
                return;
            }
            // In another file, selectTab resets scroll and focus, then the caret moves to the
            // definition's start, its character used as the column.
            selectTab(found.path());
            model().moveCaret(
                    new TextPosition(found.range().start().line(), found.range().start().character()), false);
        }
        scrollToCaret();
    }

    @Override
    protected boolean mouseWheel(double x, double y, double horizontal, double vertical) {
        // With the palette open, each notch moves its selection one row instead of scrolling the
        // code.
        if (palette != null) {
            movePalette(-(int) Math.signum(vertical));
            return true;
        }
        if (blocksShown() && x >= MARGIN && x < blocksRight()
                && y >= textTop() && y < textBottom()) {
            return blocksWheel(x, horizontal, vertical);
        }
        // Outside the blocks, a notch scrolls three rows, clamped to the visible rows.
        firstLine = clampFirstLine(firstLine - (int) Math.signum(vertical) * 3);
        return true;
    }

    // ── The block view ─────────────────────────────────────────────────────────────────────────────

    /** The standard library's palette, built once. */
    static final class Standard {
        static final Palette PALETTE = Palette.standard(LibraryIndexes.standard());
    }

    /** The translation of {@code key}, or empty when it has none. */
    static Optional<String> pattern(String key) {
        // A lookup that returns the key itself counts as no translation.
        String raw = Texts.translatable(key).getString();
        return raw.equals(key) ? Optional.empty() : Optional.of(raw);
    }

    /** Include resolution over the standard headers and the project's other files. */
    private static IncludeResolverFactory headers(Map<String, String> files, String edited) {
        // The edited file is taken out of the other files, so the snapshot's copy of it is not
        // offered as a header.
        Map<String, String> others = new TreeMap<>(files);
        others.remove(edited);
        return sources -> StandardHeaders.withWorkspace(sources,
                InMemoryIncludeResolver.ofHeaders(sources, others, List.of()));
    }

    /** The blocks projection of {@code text}, or null when projecting fails. */
    private static @Nullable BlockDocument project(String path, String text, Map<String, String> files) {
        // Any RuntimeException from the projector gives null; callers keep their previous document
        // or fall back.
        try {
            return Projector.project(path, text, headers(files, path));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The view to draw: a split that does not fit falls back to blocks. */
    EditorSettings.ViewChoice shownView() {
        // With a width of 0, the split counts as fitting.
        boolean fits = f_96543_ == 0 || SplitLayout.fits(blocksLeft(), textRight(), splitPermille());
        return view == EditorSettings.ViewChoice.SPLIT && !fits
                ? EditorSettings.ViewChoice.BLOCKS : view;
    }

    boolean blocksShown() {
        return shownView() != EditorSettings.ViewChoice.TEXT;
    }

    private boolean codeShown() {
        return shownView() != EditorSettings.ViewChoice.BLOCKS;
    }

    /** The main editing region of the shown view. */
    private Region home() {
        return codeShown() ? Region.CODE : Region.BLOCKS;
    }

    /** The palette column's width. */
    private int paletteWidth() {
        // A quarter of the space left of textRight, capped at 130: with textRight 392 it is 96.
        return Math.min(130, (textRight() - MARGIN) / 4);
    }

    /** The blocks column's left edge. */
    int blocksLeft() {
        // With a 96-pixel palette, 8 + 96 + 2 = 106.
        return MARGIN + paletteWidth() + 2;
    }

    /** The blocks column's right edge: the split border in a split, else the text's right edge. */
    int blocksRight() {
        return shownView() == EditorSettings.ViewChoice.SPLIT
                ? SplitLayout.blocksRight(blocksLeft(), textRight(), splitPermille()) : textRight();
    }

    /** The split position in permille; while dragging it follows the pointer. */
    int splitPermille() {
        return splitDrag >= 0 ? splitDrag : settings.splitPermille();
    }

    /** The code pane's left edge: right of the border in a split, else the margin. */
    int codeLeft() {
        return shownView() == EditorSettings.ViewChoice.SPLIT
                ? blocksRight() + 2 : MARGIN;
    }

    /** The blocks view for the active file, parking the previous file's view to restore it later. */
    BlocksView blocksView() {
        // Switching from a.c to b.c parks a.c's view and takes b.c's parked view if any, else
        // builds one from a projection of b.c; a failed projection falls back to projecting empty
        // text.
        BlocksView shown = blocks;
        String edited = path();
        if (shown == null || !blocksPath.equals(edited)) {
            if (shown != null) {
                parkedBlocks.put(blocksPath, shown);
            }
            shown = parkedBlocks.remove(edited);
            if (shown == null) {
                Palette palette = Standard.PALETTE;
                BlockDocument document = project(edited, model().text(), project);
                shown = new BlocksView(palette, profile,
                        document != null ? document
                                : Projector.project(edited, "", StandardHeaders::new),
                        EditorScreen::pattern, Callee.library(palette,
                        LibraryIndexes.standard(), locale.code()),
                        this::liveEntries, () -> library, this::textWidth,
                        9 + 3);
            }
            blocks = shown;
            blocksPath = edited;
            // A restored view whose text no longer matches the buffer is projected again.
            if (!shown.document().text().equals(model().text())) {
                reproject(shown);
            }
            // Caret sync and the cached markers and box state are reset, so drawBlocksArea
            // compares afresh for the newly shown view.
            syncedCaret = model().caretOffset();
            blockMarkers = List.of();
            blockBox = null;
        }
        return shown;
    }

    /** The completions at the blocks view's selection, as palette entries. */
    private List<PaletteEntry> liveEntries() {
        // The completion point is the start of the first selected block, or the end of the text
        // when nothing resolves; Position gets line − 1 and the offset into that line.
        BlocksView shown = blocks;
        if (shown == null) {
            return List.of();
        }
        String text = model().text();
        LineMap lines = LineMap.of(text);
        int offset = shown.selection().first().flatMap(shown.document()::resolve)
                .map(Block::start).orElse(text.length());
        int line = lines.lineOf(offset);
        return Palette.live(completions.forFile(path())
                .complete(text, new Position(line - 1, offset - lines.lineStart(line))), profile);
    }

    /** Whether the projection matches the edited text; otherwise a stale status is shown. */
    private boolean blocksInSync(BlocksView shown) {
        // Block edits work on the text the view was projected from; when it differs from the
        // buffer, the edit is refused with a stale message.
        if (shown.document().text().equals(model().text())) {
            return true;
        }
        status("ui.telretra.editor.blocks.stale", STATUS_TICKS);
        return false;
    }

    /** Adopt the projection made alongside the latest diagnostics, when it matches the current text. */
    private void acceptProjection() {
        BlockDocument projected = projection;
        BlocksView shown = blocks;
        // All must hold: the projection is of the blocks file, that file is active, its text is
        // the buffer's, and it differs from what the view shows; only with the code focused does
        // the selection follow the caret.
        if (projected != null && shown != null && projected.path().equals(blocksPath)
                && blocksPath.equals(path()) && projected.text().equals(model().text())
                && !projected.text().equals(shown.document().text())) {
            shown.project(projected);
            if (region == Region.CODE) {
                shown.selection().followCaret(projected, model().caretOffset());
            }
        }
    }

    /** Project the current text into the blocks view. */
    private void reproject(BlocksView shown) {
        // A failed projection leaves the old document in the view.
        BlockDocument projected = project(blocksPath, model().text(), project);
        if (projected != null) {
            shown.project(projected);
        }
    }

    /**
     * Apply a blocks edit to the text.<br>
     * An edit that cannot be applied, or whose text is refused, leaves the file unchanged and is reported.
     */
    private void applyBlock(BlocksView shown, BlockEdit edit) {
        if (!blocksInSync(shown)) {
            return;
        }
        // The document, first selected path and selection size are captured before the change, for
        // the deletion narration.
        BlockDocument before = shown.document();
        BlockPath first = shown.selection().first().orElse(null);
        int count = shown.selection().count();
        BlockChange change;
        try {
            change = BlockEdits.apply(before, edit, headers(project, blocksPath));
        } catch (RuntimeException refused) {
            status("ui.telretra.editor.blocks.refused", STATUS_TICKS);
            reproject(shown);
            return;
        }
        // The change's text edits go through the model, which can refuse them; on refusal the view
        // is left untouched.
        Optional<TextImport.Refused> refused = model().apply(change.edits(), change.focusStart());
        if (refused.isPresent()) {
            refusal(refused);
            return;
        }
        // The deletion is described from the document before the change.
        if (edit instanceof BlockEdit.Delete && first != null) {
            BlockNarration.deleted(announcer, Texts::translatable, before, first, count,
                    EditorScreen::pattern, shown.callees());
        }
        // The view learns of the edit after the text changed; syncedCaret is updated so
        // followCaret does not pull the selection back to the caret.
        shown.applied(edit, change);
        syncedCaret = model().caretOffset();
        scrollToCaret();
        shown.selection().first().ifPresent(at -> {
            // A field replacement re-announces the selected block, other edits announce where they
            // placed blocks, and a deletion was announced above.
            if (edit instanceof BlockEdit.ReplaceField) {
                sayBlock(shown);
            } else if (!(edit instanceof BlockEdit.Delete)) {
                BlockNarration.placed(announcer, Texts::translatable, shown.document(), at,
                        shown.selection().count(), EditorScreen::pattern, shown.callees());
            }
            shown.layout().reveal(at);
        });
    }

    /** Announce the selected block. */
    private void sayBlock(BlocksView shown) {
        BlockPath at = shown.selection().first().orElse(null);
        if (at == null) {
            return;
        }
        // The block's diagnostic message, if any, and whether it is locked are part of the
        // announcement.
        Marker marker = shown.marker(at);
        BlockNarration.selected(announcer, Texts::translatable, shown.selection(),
                EditorScreen::pattern, shown.callees(), shown.locked(at),
                marker == null ? null : marker.message());
    }

    /** Move the code caret to the selected block. */
    private void syncCaret(BlocksView shown) {
        // Offsets are only meaningful when the view's text is the buffer's.
        if (!shown.document().text().equals(model().text())) {
            return;
        }
        shown.selection().first().flatMap(shown.document()::resolve).ifPresent(block -> {
            model().moveCaret(model().buffer().positionAt(block.start()), false);
            syncedCaret = model().caretOffset();
            scrollToCaret();
        });
    }

    /** Move the blocks selection to a code caret that moved, while the code has focus. */
    private void followCaret(BlocksView shown) {
        int caret = model().caretOffset();
        if (caret == syncedCaret) {
            return;
        }
        // syncedCaret is updated before the checks, so a caret move made while another region had
        // focus is not replayed later.
        syncedCaret = caret;
        if (region != Region.CODE || !shown.document().text().equals(model().text())) {
            return;
        }
        shown.selection().followCaret(shown.document(), caret);
        shown.selection().first().ifPresent(shown.layout()::reveal);
    }

    /** The zero-based line the shown black box stopped on in this file, or -1. */
    private int stopLine() {
        BlackBoxModel shown = box;
        // -1 when the box is hidden or stopped in another file; report lines are one-based.
        return shown != null && boxShown && shown.file().equals(path()) ? shown.line() - 1 : -1;
    }

    /** Zero-based lines of this file that hold a breakpoint. */
    private Set<Integer> breakpointLines() {
        BlackBoxModel shown = box;
        Set<Integer> lines = new HashSet<>();
        if (shown != null) {
            List<String> sources = shown.box().sources();
            for (BlackBoxData.Breakpoint breakpoint : shown.box().breakpoints()) {
                // Breakpoints refer to sources by index; an index past the source list is skipped.
                if (breakpoint.sourceId() < sources.size()
                        && sources.get(breakpoint.sourceId()).equals(path())) {
                    lines.add(breakpoint.line() - 1);
                }
            }
        }
        return lines;
    }

    /** Text drawing and measuring for the blocks panel. */
    private BlocksPanel.Ink ink(Canvas canvas) {
        // Binds drawing and measuring to this screen's text style, so blocks text matches the code
        // font.
        return new BlocksPanel.Ink() {
            @Override
            public void text(String text, int x, int y, int argb) {
                drawText(canvas, text, x, y, argb);
            }

            @Override
            public int width(String text) {
                return textWidth(text);
            }
        };
    }

    /** A palette category's title. */
    private String categoryTitle(PaletteCategory category) {
        return Texts.translatable(
                "ui.telretra.blocks.category." + category.name().toLowerCase(Locale.ROOT)).getString();
    }

    /** The text of a palette column row. */
    private String rowLabel(BlocksView.Row row) {
        // Locked rows show a count; then entries, library rows and category headers, in that
        // order; an open category gets "v " and a closed one "> ".
        if (row.locked() > 0) {
            return Texts.translatable("ui.telretra.blocks.locked", row.locked()).getString();
        }
        PaletteEntry entry = row.entry();
        if (entry != null) {
            return BlocksView.label(entry, EditorScreen::pattern, blocksView().callees());
        }
        PaletteRow code = row.code();
        if (code != null) {
            return code.label();
        }
        BlocksView shown = blocks;
        String mark = shown != null && shown.open() == row.category() ? "v " : "> ";
        return mark + categoryTitle(row.category());
    }

    /** A context menu item's text. */
    private String menuLabel(BlocksView.Action action) {
        return Texts.translatable("ui.telretra.editor.blocks.menu."
                + action.name().toLowerCase(Locale.ROOT)).getString();
    }

    /** Announce the selected palette row. */
    private void sayRow(BlocksView shown) {
        // A header row announces its category with the number of entries in it.
        BlocksView.Row row = shown.rows().get(shown.row());
        announcer.say(Announcer.Priority.FOCUS, row.header()
                ? Texts.translatable("ui.telretra.editor.blocks.category", categoryTitle(row.category()),
                        Long.toString(shown.count(row.category())))
                : Texts.literal(rowLabel(row)));
    }

    /** Draw the blocks view: the palette column and the blocks column, with their tooltips. */
    private void drawBlocksArea(Canvas canvas, int mouseX, int mouseY) {
        BlocksView shown = blocksView();
        // The blocks selection follows code caret moves, when the code has focus, before drawing.
        followCaret(shown);
        List<Marker> diagnostics = model().diagnostics();
        // Compared by identity: markers are pushed only when the model holds a different list
        // object.
        if (diagnostics != blockMarkers) {
            blockMarkers = diagnostics;
            shown.setMarkers(diagnostics);
        }
        // Debug lines are recomputed only when the box or its visibility changed.
        if (box != blockBox || boxShown != blockBoxShown) {
            blockBox = box;
            blockBoxShown = boxShown;
            shown.setDebugLines(stopLine(), breakpointLines());
        }
        int top = textTop();
        int bottom = textBottom();
        if (splitDrag >= 0 || onBorder(mouseX, mouseY)) {
            canvas.cursor(Canvas.Cursor.RESIZE_HORIZONTAL);
        }
        BlocksPanel.Ink ink = ink(canvas);
        BlocksPanel.drawPalette(canvas, ink, theme, shown, this::rowLabel, shown.fitting()
                        ? Texts.translatable("ui.telretra.editor.blocks.fits").getString() : null,
                MARGIN, top, blocksLeft() - 2, bottom, region == Region.PALETTE);
        BlocksPanel.drawBlocks(canvas, ink, theme, shown, this::menuLabel,
                blockScratch, blocksLeft(), top, blocksRight(), bottom, region == Region.BLOCKS);
        // A diagnostic under the pointer wins; otherwise cut-off text gets its tooltip, but not
        // while dragging, editing a field or showing the menu.
        Marker hovered = BlocksPanel.markerAt(shown, blockScratch, mouseX - blocksLeft(), mouseY - top);
        if (hovered != null && mouseX >= blocksLeft() && mouseX < blocksRight()
                && mouseY >= top && mouseY < bottom) {
            canvas.tooltip(f_96547_, List.of(Texts.literal(hovered.message()).m_7532_()), mouseX, mouseY);
        } else if (shown.dragging() == null && shown.field() == null && shown.menu().isEmpty()) {
            blockWordsTooltip(canvas, ink, shown, mouseX, mouseY);
        }
    }

    /** The full text of a cut-off row or sentence under the pointer, as a tooltip. */
    private void blockWordsTooltip(Canvas canvas, BlocksPanel.Ink ink, BlocksView shown,
                                   int mouseX, int mouseY) {
        String words = cutWordsAt(ink, shown, mouseX, mouseY);
        if (words != null) {
            // The full words wrap at 170 pixels.
            canvas.tooltip(f_96547_, f_96547_.m_92923_(Texts.literal(words), 170), mouseX, mouseY);
        }
    }

    /** The full words of a palette row or block sentence under the pointer when the drawn text was cut, else null. */
    private @Nullable String cutWordsAt(BlocksPanel.Ink ink, BlocksView shown, int mouseX, int mouseY) {
        int top = textTop();
        if (mouseY < top || mouseY >= textBottom()) {
            return null;
        }
        // The palette column runs from MARGIN to blocksLeft − 2 and the blocks column from
        // blocksLeft to blocksRight; positions are passed relative to the area's top and, for
        // blocks, its left.
        if (mouseX >= MARGIN && mouseX < blocksLeft() - 2) {
            int rows = BlocksPanel.paletteRows(textBottom() - top);
            return BlocksPanel.cutRow(shown, this::rowLabel, ink, blocksLeft() - 2 - MARGIN,
                    mouseY - top, rows);
        }
        if (mouseX < blocksLeft() || mouseX >= blocksRight()) {
            return null;
        }
        return BlocksPanel.cutSentence(shown, blockScratch, mouseX - blocksLeft(), mouseY - top);
    }

    /** The cut words at a point, measured without drawing. */
    @Nullable String cutWords(int mouseX, int mouseY) {
        // An Ink that measures but draws nothing lets the same lookup run outside a frame.
        return cutWordsAt(new BlocksPanel.Ink() {
            @Override
            public void text(String text, int x, int y, int argb) {
            }

            @Override
            public int width(String text) {
                return textWidth(text);
            }
        }, blocksView(), mouseX, mouseY);
    }

    /** Fix the pointer the blocks view is drawn with; null uses the real pointer. */
    void setSmokeMouse(int @Nullable [] at) {
        smokeMouse = at;
    }

    // ── View switching ─────────────────────────────────────────────────────────────────────────────

    private static Component viewText(EditorSettings.ViewChoice choice) {
        return Texts.translatable(switch (choice) {
            case TEXT -> VIEW_TEXT_KEY;
            case BLOCKS -> VIEW_BLOCKS_KEY;
            case SPLIT -> VIEW_SPLIT_KEY;
        });
    }

    /** Step to the next view. */
    private void cycleView() {
        // TEXT goes to BLOCKS, BLOCKS to SPLIT, SPLIT to TEXT.
        viewChanged(switch (view) {
            case TEXT -> EditorSettings.ViewChoice.BLOCKS;
            case BLOCKS -> EditorSettings.ViewChoice.SPLIT;
            case SPLIT -> EditorSettings.ViewChoice.TEXT;
        });
    }

    /** The user chose a view: it replaces any session view and is saved. */
    private void viewChanged(EditorSettings.ViewChoice next) {
        // Clearing sessionView before applySettings lets the saved choice take effect.
        sessionView = null;
        applySettings(settings.withView(next));
        viewShown();
    }

    /** Update the screen after the drawn view changed. */
    private void viewShown() {
        // A drag does not survive a view change.
        BlocksView dragging = blocks;
        if (dragging != null) {
            dragging.cancel();
        }
        ChoiceButton<EditorSettings.ViewChoice> cycler = viewButton;
        if (cycler != null) {
            cycler.setValue(view);
        }
        // Focus left in a region that is no longer drawn moves home.
        if (region == Region.CODE && !codeShown()
                || (region == Region.BLOCKS || region == Region.PALETTE) && !blocksShown()) {
            setRegion(home());
        }
        announcer.say(Announcer.Priority.INFO, CommonComponents.m_178393_(
                Texts.translatable(VIEW_KEY), viewText(view)));
    }

    /** Zoom the blocks view by {@code step} and announce the new zoom. */
    private void zoom(int step) {
        BlocksView shown = blocksView();
        shown.layout().zoomBy(step);
        announcer.say(Announcer.Priority.INFO, Texts.translatable(
                "ui.telretra.editor.blocks.zoom", shown.layout().zoom()));
    }

    /** Show the palette entries that fit the selection, and focus the palette. */
    private void openFit(BlocksView shown) {
        shown.fitPalette();
        focusRegion(Region.PALETTE);
    }

    /** Open the codex page of the selected block's library function. */
    private void help(BlocksView shown) {
        // Needs a selected block with a NAME field naming a standard library function; otherwise
        // nothing happens.
        shown.selection().first().flatMap(shown.document()::resolve)
                .flatMap(block -> block.field(FieldRole.NAME))
                .flatMap(name -> LibraryIndexes.standard().find(name.text()))
                .ifPresent(function -> actions.openCodexSheet(function.docKey()));
    }

    /** Show the selected block in the code, switching to a split (or the text view) when the code is hidden. */
    private void showInC(BlocksView shown) {
        // The caret moves to the block first; SPLIT is tried, and TEXT is used when the split
        // still hides the code. Both are session views and are not saved.
        syncCaret(shown);
        if (!codeShown()) {
            sessionView = EditorSettings.ViewChoice.SPLIT;
            view = EditorSettings.ViewChoice.SPLIT;
            if (!codeShown()) {
                // The split does not fit, so the text view is used.
                sessionView = EditorSettings.ViewChoice.TEXT;
                view = EditorSettings.ViewChoice.TEXT;
            }
            viewShown();
        }
        focusRegion(home());
    }

    /** Toggle the fold of the top-level item holding the selection. */
    private void fold(BlocksView shown) {
        shown.selection().first().ifPresent(at -> {
            // The first step of the selection path is the top-level item.
            int item = at.steps().get(0);
            if (shown.layout().isFoldable(item)) {
                shown.layout().toggleFold(item);
            }
        });
    }

    /** Copy the selection's text to the clipboard. */
    private void copyBlocks(BlocksView shown) {
        String copied = shown.selection().copyText();
        // An empty selection leaves the clipboard untouched.
        if (!copied.isEmpty()) {
            Mc.setClipboard(f_96541_, copied);
        }
    }

    /** Paste the clipboard at the selection, reporting a refused import. */
    private Optional<BlockEdit> pasteBlocks(BlocksView shown) {
        // normalise gives either Text or Refused; anything that is not Text is reported as a
        // refusal.
        TextImport.Result imported = TextImport.normalise(Mc.clipboard(f_96541_));
        if (imported instanceof TextImport.Text text) {
            return shown.selection().paste(text);
        }
        refusal(Optional.of((TextImport.Refused) imported));
        return Optional.empty();
    }

    /** Keys while the blocks region has focus: field editing, the menu, navigation and block edits. */
    private boolean blocksKeyPressed(KeyInput event) {
        BlocksView shown = blocksView();
        int key = event.key();
        // An open field, then an open menu, take keys before the block commands.
        FieldEditor editing = shown.field();
        if (editing != null) {
            return fieldKeyPressed(shown, editing, event);
        }
        if (!shown.menu().isEmpty()) {
            return menuKeyPressed(shown, key);
        }
        boolean control = event.hasControlDown();
        if (control && key == GLFW.GLFW_KEY_SPACE) {
            openFit(shown);
            return true;
        }
        if (control && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)) {
            help(shown);
            return true;
        }
        if (KeyDecoder.isDefinition(key, event.modifiers())) {
            showInC(shown);
            return true;
        }
        Optional<KeyCommand> decoded = KeyDecoder.decode(key, event.modifiers());
        // Tab and Shift+Tab are left unhandled here.
        if (decoded.isEmpty() || decoded.get() == KeyCommand.TAB
                || decoded.get() == KeyCommand.UNINDENT) {
            return false;
        }
        KeyCommand command = decoded.get();
        // Escape closes the screen only with nothing selected; with a selection it goes to the
        // view as a command.
        if (command == KeyCommand.ESCAPE && shown.selection().first().isEmpty()) {
            m_7379_();
            return true;
        }
        // The focus is captured so a move without an edit can be announced and mirrored to the
        // caret.
        BlocksView.Focus before = shown.focus();
        Optional<BlockEdit> edit = Optional.empty();
        switch (command) {
            case COPY -> copyBlocks(shown);
            case CUT -> {
                copyBlocks(shown);
                edit = shown.selection().delete();
            }
            case PASTE -> edit = pasteBlocks(shown);
            case FIND -> openPrompt(Prompt.FIND);
            case REPLACE -> openPrompt(Prompt.REPLACE);
            case ENTER -> {
                // Enter on an empty slot opens the fit palette; on a block it opens its field,
                // when it has one, and announces it.
                if (shown.selection().slot().isPresent()) {
                    openFit(shown);
                } else if (shown.editSelection()) {
                    sayEditing(shown);
                }
            }
            case COMPLETE -> openFit(shown);
            // Undo and redo work on the text, so the blocks are projected again.
            case UNDO, REDO -> {
                model().apply(command, false);
                reproject(shown);
            }
            case COMMENT -> edit = shown.edit(BlocksView.Action.COMMENT);
            case FOLD -> fold(shown);
            default -> edit = shown.key(command, event.hasShiftDown());
        }
        // An edit wins over a focus change; a focus change without an edit is announced, mirrored
        // to the caret and scrolled into view.
        if (edit.isPresent()) {
            applyBlock(shown, edit.get());
        } else if (!shown.focus().equals(before)) {
            sayBlock(shown);
            syncCaret(shown);
            shown.selection().first().ifPresent(shown.layout()::reveal);
        }
        return true;
    }

    /** Keys on the open field: Escape cancels, Enter commits, other commands go to the field. */
    private boolean fieldKeyPressed(BlocksView shown, FieldEditor editing, KeyInput event) {
        int key = event.key();
        // Escape closes the field without committing; every key is consumed while a field is open.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            shown.closeField(false);
            sayBlock(shown);
        } else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            commitField(shown);
        } else {
            // A changed choice is announced.
            int choice = editing.choice();
            KeyDecoder.decode(key, event.modifiers()).ifPresent(editing::key);
            if (editing.choice() != choice) {
                BlockNarration.choice(announcer, Texts::translatable, editing.text());
            }
        }
        return true;
    }

    /** Announce the field being edited. */
    private void sayEditing(BlocksView shown) {
        FieldEditor editing = shown.field();
        if (editing != null) {
            BlockNarration.editing(announcer, Texts::translatable, editing.text());
        }
    }

    /** Commit the open field, applying its edit unless the field went stale. */
    private void commitField(BlocksView shown) {
        BlocksView.FieldResult result = shown.closeField(true);
        // A stale result is reported and its edit is not applied.
        if (result.stale()) {
            status("ui.telretra.editor.blocks.field_stale", STATUS_TICKS);
        } else {
            result.edit().ifPresent(edit -> applyBlock(shown, edit));
        }
    }

    /** Keys on the open context menu: arrows move, Enter runs the item, Escape closes it. */
    private boolean menuKeyPressed(BlocksView shown, int key) {
        switch (key) {
            // closeMenu(true) gives the chosen action for Enter; Escape closes with none.
            case GLFW.GLFW_KEY_ESCAPE -> shown.closeMenu(false);
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> runMenu(shown, shown.closeMenu(true));
            case GLFW.GLFW_KEY_DOWN -> shown.moveMenu(1);
            case GLFW.GLFW_KEY_UP -> shown.moveMenu(-1);
            default -> {
            }
        }
        return true;
    }

    /** Run a chosen menu action. */
    private void runMenu(BlocksView shown, Optional<BlocksView.Action> chosen) {
        chosen.ifPresent(action -> {
            // Help, breakpoint and show-in-C run directly; every other action becomes an edit
            // applied like a key edit.
            switch (action) {
                case HELP -> help(shown);
                case BREAKPOINT -> debugChord("breakpoint");
                case SHOW_C -> showInC(shown);
                default -> shown.edit(action).ifPresent(edit -> applyBlock(shown, edit));
            }
        });
    }

    /** Keys while the palette column has focus: moving, opening categories and inserting entries. */
    private boolean paletteColumnKeyPressed(KeyInput event) {
        BlocksView shown = blocksView();
        // The selected row decides what each key does.
        BlocksView.Row row = shown.rows().get(shown.row());
        switch (event.key()) {
            case GLFW.GLFW_KEY_ESCAPE -> {
                // An open fit list closes first.
                if (shown.fitting()) {
                    shown.unfit();
                    break;
                }
                focusRegion(Region.BLOCKS);
                return true;
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                PaletteEntry entry = row.entry();
                // An entry's insertion may be empty, while a library row always yields an edit.
                if (entry != null) {
                    shown.insertion(entry).ifPresent(edit -> applyBlock(shown, edit));
                    return true;
                }
                PaletteRow code = row.code();
                if (code != null) {
                    applyBlock(shown, shown.insertion(code));
                    return true;
                }
                // A header toggles its category unless it is a locked row.
                if (row.locked() == 0) {
                    shown.toggleCategory(shown.row());
                }
            }
            // Right opens and Left closes the selected row's category.
            case GLFW.GLFW_KEY_RIGHT -> shown.setCategoryOpen(shown.row(), true);
            case GLFW.GLFW_KEY_LEFT -> shown.setCategoryOpen(shown.row(), false);
            case GLFW.GLFW_KEY_UP -> shown.moveRow(-1);
            case GLFW.GLFW_KEY_DOWN -> shown.moveRow(1);
            default -> {
                // Undo and redo also work from the palette.
                Optional<KeyCommand> history = KeyDecoder.history(event.key(), event.modifiers());
                if (history.isPresent()) {
                    model().apply(history.get(), false);
                    reproject(shown);
                    return true;
                }
                return false;
            }
        }
        // Every handled key ends here except Escape back to the blocks and the inserts, so the
        // selected row is announced.
        sayRow(shown);
        return true;
    }

    /** A click in the blocks view: the field's dropdown, the context menu, the palette column, or the blocks column. */
    private boolean blocksClicked(MouseInput event) {
        BlocksView shown = blocksView();
        int x = (int) event.x();
        int y = (int) event.y();
        FieldEditor editing = shown.field();
        // A click while a field is open commits it, applying a dropdown choice first; if the field
        // stays open or a dropdown row was hit, the click goes no further.
        if (editing != null) {
            int choice = BlocksPanel.dropdownRowAt(shown, this::textWidth, x - blocksLeft(), y - textTop());
            if (choice >= 0) {
                editing.choose(choice);
                BlockNarration.choice(announcer, Texts::translatable, editing.text());
            }
            commitField(shown);
            if (shown.field() != null) {
                return true;
            }
            // A click on a dropdown row is used up by the choice.
            if (choice >= 0) {
                return true;
            }
        }
        // With the menu open, a click runs the row under it, or closes the menu with no action
        // when no row is hit.
        if (!shown.menu().isEmpty()) {
            int row = BlocksPanel.menuRowAt(shown, x - blocksLeft(), y - textTop());
            shown.selectMenu(Math.max(0, row));
            runMenu(shown, shown.closeMenu(row >= 0));
            return true;
        }
        // Left of blocksLeft − 1 is the palette column: an entry starts a drag, a library row is
        // inserted at once, and an unlocked header toggles.
        if (x < blocksLeft() - 1) {
            if (region != Region.PALETTE) {
                focusRegion(Region.PALETTE);
            }
            int rows = BlocksPanel.paletteRows(textBottom() - textTop());
            int row = BlocksPanel.paletteRowAt(shown, y - textTop(), rows);
            if (row >= 0) {
                shown.selectRow(row);
                BlocksView.Row picked = shown.rows().get(row);
                PaletteEntry entry = picked.entry();
                PaletteRow code = picked.code();
                if (entry != null) {
                    // An entry is dragged out of the palette.
                    shown.dragFromPalette(entry);
                } else if (code != null) {
                    applyBlock(shown, shown.insertion(code));
                } else if (picked.locked() == 0) {
                    shown.toggleCategory(row);
                }
                sayRow(shown);
            }
            return true;
        }
        if (region != Region.BLOCKS) {
            focusRegion(Region.BLOCKS);
        }
        // A press on the scroll bar jumps there and starts a scroll drag that mouseReleased ends.
        if (onScrollBar(shown, x, y)) {
            scrollBarDrag = true;
            scrollBarTo(shown, x);
            return true;
        }
        int px = x - blocksLeft();
        int py = y - textTop();
        BlocksView.Focus before = shown.focus();
        // The press uses coordinates relative to the blocks column's top-left, plus whether Alt is
        // held; a right click then opens the menu at the same point.
        shown.press(px, py, (event.modifiers() & GLFW.GLFW_MOD_ALT) != 0);
        // A right click opens the context menu.
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            shown.openMenu(px, py);
        }
        if (!shown.focus().equals(before)) {
            sayBlock(shown);
            syncCaret(shown);
        }
        return true;
    }

    /** Whether (x,y) is on the horizontal scroll bar, which exists only when the zoomed content is wider than the column. */
    private boolean onScrollBar(BlocksView shown, int x, int y) {
        // Content 600 wide at zoom 50 is 300 pixels; in a 250-pixel column the bar then takes the
        // bottom 4 pixels.
        BlockLayout layout = shown.layout();
        return layout.contentWidth() * layout.zoom() / 100 > blocksRight() - blocksLeft()
                && y >= textBottom() - SCROLL_BAR
                && x >= blocksLeft() && x < blocksRight();
    }

    /** Scroll so the content at scroll bar position {@code x} is centred. */
    private void scrollBarTo(BlocksView shown, int x) {
        // The bar maps linearly onto the content, and the view's left edge goes half a column, in
        // content units, left of that point: panel 200, content 600, zoom 100 and a pointer 100 in
        // give centre 300 and scroll x 200.
        BlockLayout layout = shown.layout();
        int panel = Math.max(1, blocksRight() - blocksLeft());
        int centre = (x - blocksLeft()) * layout.contentWidth() / panel;
        layout.scrollTo(centre - panel * 100 / layout.zoom() / 2, layout.scrollY());
    }

    /** Whether (x,y) is on the border between the split panes. */
    private boolean onBorder(double x, double y) {
        return shownView() == EditorSettings.ViewChoice.SPLIT
                && y >= textTop() && y < textBottom() && SplitLayout.onBorder((int) x, blocksRight());
    }

    /** A press on the split border starts a drag; a double click resets the split. */
    private void pressBorder() {
        // A press records its time and starts a drag at the saved split; two presses close enough
        // in time reset to DEFAULT_PERMILLE and start no drag.
        long now = System.currentTimeMillis();
        if (SplitLayout.doubleClick(borderPressedAt, now)) {
            borderPressedAt = -1;
            applySettings(settings.withSplit(SplitLayout.DEFAULT_PERMILLE));
            return;
        }
        borderPressedAt = now;
        splitDrag = settings.splitPermille();
    }

    @Override
    protected boolean mouseReleased(MouseInput input) {
        // A split drag ends by saving the dragged value.
        if (splitDrag >= 0) {
            int dragged = splitDrag;
            splitDrag = -1;
            applySettings(settings.withSplit(dragged));
            return true;
        }
        BlocksView shown = blocks;
        // With no blocks view built, nothing else needs releasing.
        if (shown == null) {
            return false;
        }
        if (scrollBarDrag) {
            scrollBarDrag = false;
            return true;
        }
        // A release of any other button cancels the blocks press.
        if (!input.isLeft()) {
            shown.cancel();
            return false;
        }
        // Fit and field state are noted before the release, so one it opened can be focused or
        // announced.
        boolean fitting = shown.fitting();
        boolean editing = shown.field() != null;
        followPointer(shown, input);
        Optional<BlockEdit> drop = shown.release();
        drop.ifPresent(edit -> applyBlock(shown, edit));
        if (!fitting && shown.fitting()) {
            focusRegion(Region.PALETTE);
        }
        if (!editing && shown.field() != null) {
            sayEditing(shown);
        }
        // Handled only when the release dropped an edit.
        return drop.isPresent();
    }

    @Override
    protected boolean mouseDragged(MouseInput input, double dx, double dy) {
        if (splitDrag >= 0) {
            // During a split drag the permille follows the pointer; it is saved on release.
            splitDrag = SplitLayout.permilleAt(blocksLeft(), textRight(), (int) input.x());
            return true;
        }
        BlocksView shown = blocks;
        if (shown != null && input.isLeft()) {
            if (scrollBarDrag) {
                scrollBarTo(shown, (int) input.x());
                return true;
            }
            followPointer(shown, input);
            // Handled only while the view is dragging something.
            return shown.dragging() != null;
        }
        return false;
    }

    /** Pass the pointer to the blocks view, with the zone it is over. */
    private void followPointer(BlocksView shown, MouseInput input) {
        // The palette zone ends at blocksLeft − 1 where the blocks zone starts; outside the code
        // rows, or with blocks hidden, the zone is OUTSIDE. Coordinates are relative to the blocks
        // column even over the palette.
        BlocksView.Zone zone = BlocksView.Zone.OUTSIDE;
        if (blocksShown() && input.y() >= textTop() && input.y() < textBottom()) {
            if (input.x() >= MARGIN && input.x() < blocksLeft() - 1) {
                zone = BlocksView.Zone.PALETTE;
            } else if (input.x() >= blocksLeft() - 1 && input.x() < blocksRight()) {
                zone = BlocksView.Zone.BLOCKS;
            }
        }
        shown.drag((int) input.x() - blocksLeft(), (int) input.y() - textTop(), zone);
    }

    /** The wheel over the blocks view: three rows per notch in the palette, three lines per notch in the blocks. */
    private boolean blocksWheel(double x, double horizontal, double vertical) {
        BlocksView shown = blocksView();
        int direction = (int) Math.signum(vertical);
        // Over the palette a notch moves three rows; over the blocks it scrolls 3 × 11 = 33
        // pixels, vertically and horizontally alike.
        if (x < blocksLeft() - 1) {
            shown.wheelRows(-direction * 3,
                    BlocksPanel.paletteRows(textBottom() - textTop()));
        } else {
            BlockLayout layout = shown.layout();
            layout.scrollTo(layout.scrollX() - (int) Math.signum(horizontal) * 3 * lineHeight(),
                    layout.scrollY() - direction * 3 * lineHeight());
        }
        return true;
    }

    // ── Rendering ────────────────────────────────────────────────────────────────────────────────

    private Component styled(String text) {
        // Every code measurement and draw goes through this style, so widths agree with what is
        // drawn.
        return Texts.literal(text).m_6270_(textStyle);
    }

    private int textWidth(String text) {
        return f_96547_.m_92852_(styled(text));
    }

    private String clip(String text, int width) {
        // mouseClicked and positionAt take the length of this result as a column.
        return f_96547_.m_92854_(styled(text), width).getString();
    }

    private void drawText(Canvas canvas, String text, int x, int y, int color) {
        canvas.text(f_96547_, styled(text).m_7532_(), x, y, color, false);
    }

    /** The height of one code row, unscaled. */
    private int lineHeight() {
        // 9 pixels of glyph plus 2 of spacing.
        return 9 + 2;
    }

    /** The height of one code row at the current scale, at least one pixel. */
    int scaledLineHeight() {
        // At scale 1.5, 11 × 1.5 = 16.5 rounds to 17.
        return Math.max(1, Math.round(lineHeight() * settings.fontScale()));
    }

    /** How many code rows fit in the code area, at least one. */
    private int visibleLines() {
        // A 340-pixel code area at 17 pixels per row shows 20 rows.
        return Math.max(1, (textBottom() - textTop()) / scaledLineHeight());
    }

    /** Top of the code area, under the tab bar. */
    int textTop() {
        // 20 + 14 = 34.
        return TOP + TAB_HEIGHT;
    }

    /** Left edge of the black box panel. */
    private int boxLeft() {
        return f_96543_ - MARGIN - BlackBoxPanel.width(f_96543_);
    }

    /** Right edge of the code area, left of the black box when it is open. */
    int textRight() {
        return blackBoxOpen() ? boxLeft() - 2 : f_96543_ - MARGIN;
    }

    private int boxFill(int line) {
        // The stop line gets the note colour and a loop line the warning colour, both translucent;
        // other lines get 0, which draw skips.
        return stopOn(line) ? translucent(Theme.Role.NOTE)
                : loopOn(line) ? translucent(Theme.Role.WARNING) : 0;
    }

    private boolean stopOn(int line) {
        BlackBoxModel shown = box;
        // Report lines are one-based and buffer lines zero-based, hence the − 1.
        return shown != null && boxShown && line == shown.line() - 1
                && shown.file().equals(path());
    }

    /** Whether {@code line} lies in the loop span of the shown black box. */
    private boolean loopOn(int line) {
        BlackBoxModel shown = box;
        if (shown == null || !boxShown) {
            return false;
        }
        BlackBoxData.LoopSpan loop = shown.box().loop();
        // The span is inclusive at both ends and is checked against the loop's own file.
        return line >= loop.from() - 1 && line <= loop.to() - 1 && shown.loopFile().equals(path());
    }

    private int translucent(Theme.Role role) {
        // Keeps the colour's RGB and sets alpha to 0x40: 0xFF3366CC becomes 0x403366CC.
        return (theme.color(role) & 0xFFFFFF) | 0x40000000;
    }

    private boolean breakpointOn(int line) {
        BlackBoxModel shown = box;
        if (shown == null) {
            return false;
        }
        List<String> sources = shown.box().sources();
        for (BlackBoxData.Breakpoint breakpoint : shown.box().breakpoints()) {
            // Breakpoint lines are one-based.
            if (breakpoint.line() == line + 1
                    && breakpoint.sourceId() < sources.size()
                    && sources.get(breakpoint.sourceId()).equals(path())) {
                return true;
            }
        }
        return false;
    }

    private Optional<Marker> selectedMarker() {
        // The panel and status line show the marker DiagnosticPanel picks for the caret's line.
        return DiagnosticPanel.select(model().diagnostics(), model().caret().line());
    }

    /** The diagnostic panel's row count: zero when closed or empty, limited by the room left. */
    private int panelRows() {
        if (!settings.panelOpen()) {
            return 0;
        }
        // One panel row is ceil(9 × scale) pixels, at least 1.
        int row = Math.max(1, (int) Math.ceil(9 * settings.fontScale()));
        // Room kept for the blocks view, or for two code rows.
        int kept = blocksShown() ? BLOCKS_MIN_HEIGHT : 2 * scaledLineHeight();
        // Height 300, bottom bar 127, text top 34 and two code rows at scale 1 (22) give (300 −
        // 127 − 34 − 22 − 4) / 9 = 12 rows of room, then capped by PANEL_ROWS and the marker's
        // wrapped length.
        int room = Math.max(1, (f_96544_ - bottomBar() - textTop() - kept - 4) / row);
        return selectedMarker().map(marker -> Math.min(Math.min(PANEL_ROWS, room),
                panelRows(marker).size())).orElse(0);
    }

    /** The marker's panel text, wrapped to the panel's width at the current scale. */
    private List<String> panelRows(Marker marker) {
        int innerWidth = panelInnerWidth();
        // Wrapped at the unscaled inner width, since drawPanel scales the text afterwards.
        return DiagnosticPanel.rows(DiagnosticPanel.lines(marker),
                line -> f_96547_.m_92865_()
                        .m_92414_(styled(line), innerWidth, Style.f_131099_).stream()
                        .map(FormattedText::getString).toList());
    }

    /** The width of a panel row, in unscaled units. */
    private int panelInnerWidth() {
        // Width 400 at scale 2 gives (400 − 20) / 2 = 190.
        return Math.max(1, (int) ((f_96543_ - 2 * MARGIN - 4) / settings.fontScale()));
    }

    private int panelHeight() {
        int rows = panelRows();
        // Three rows at scale 1 give 27 + 4 = 31 pixels; no rows means no panel.
        return rows == 0 ? 0 : Math.round(rows * 9 * settings.fontScale()) + 4;
    }

    /** Exclusive bottom of the code area, above the diagnostic panel and the status line. */
    int textBottom() {
        // The status line sits in the bottom bar, right below this edge.
        return f_96544_ - bottomBar() - panelHeight();
    }

    /** Top of the input line. */
    private int inputTop() {
        // 14 pixels below where the toolbar area begins: with one toolbar row at height 300, y
        // 254.
        return f_96544_ - toolbarBar() + 9 + 5;
    }

    /** Top of the console strip, directly above the input line. */
    private int consoleTop() {
        return inputTop() - consoleHeight();
    }

    /** Gutter width: the line number, sized for at least two digits, plus the fold column. */
    private int gutterWidth() {
        // Measuring max(99, lineCount) keeps room for two digits; a 1200-line file measures 1200.
        return textWidth(Integer.toString(Math.max(99, model().buffer().lineCount()))) + 10 + FOLD_COLUMN;
    }

    /** The line shown at visible row {@code row}, or -1 if none. */
    private int lineAtRow(int row) {
        List<Integer> rows = model().visibleLines();
        // Rows index visibleLines, so folded lines have no row.
        return row >= 0 && row < rows.size() ? rows.get(row) : -1;
    }

    /** The line under a mouse Y, or -1 outside the code area or below the last line. */
    private int lineAt(double mouseY) {
        if (mouseY < textTop() || mouseY >= textBottom()) {
            return -1;
        }
        // The offset is divided by the scale before the row division: at scale 1.5, 33 pixels down
        // is 22 units, row 2 below firstLine.
        return lineAtRow(firstLine + (int) ((mouseY - textTop()) / settings.fontScale()) / lineHeight());
    }

    /** The visible row of a line, or 0 when it is hidden. */
    int rowOf(int line) {
        // binarySearch gives a negative insertion point for a folded-away line, which the clamp
        // turns into row 0.
        return Math.max(0, Collections.binarySearch(model().visibleLines(), line));
    }

    private int textLeft() {
        return gutterWidth() + 4;
    }

    /** Keep the first shown row within the visible rows. */
    private int clampFirstLine(int row) {
        // An empty visible list gives −1 as upper bound, so the result is 0.
        return Math.max(0, Math.min(row, model().visibleLines().size() - 1));
    }

    /** Scroll just enough to bring the caret's row into view. */
    private void scrollToCaret() {
        // With 20 visible rows and firstLine 10, a caret on row 35 sets firstLine to 16 and one on
        // row 5 sets it to 5.
        int row = rowOf(model().caret().line());
        if (row < firstLine) {
            firstLine = row;
        } else if (row >= firstLine + visibleLines()) {
            firstLine = row - visibleLines() + 1;
        }
        firstLine = clampFirstLine(firstLine);
    }

    @Override
    protected void draw(Canvas canvas, int mouseX, int mouseY, float partialTick) {
        PieceTable buffer = model().buffer();
        String text = buffer.text();
        // The buffer changed since the last diagnostics run, so one starts before drawing.
        if (!text.equals(highlightedText)) {
            edited(text);
        }
        // The code rows are drawn scaled by the font scale setting.
        float scale = settings.fontScale();
        int textLeft = textLeft();
        int lineHeight = lineHeight();
        int textTop = textTop();
        int textBottom = textBottom();
        int textRight = textRight();
        int codeLeft = codeLeft();
        // Background and gutter are filled in screen pixels, the gutter width scaled to match the
        // scaled text.
        if (codeShown()) {
            canvas.fill(codeLeft, textTop, textRight, textBottom, theme.color(Theme.Role.BACKGROUND));
            canvas.fill(codeLeft, textTop, codeLeft + Math.round(gutterWidth() * scale), textBottom,
                    theme.color(Theme.Role.GUTTER));
        }

        // The title, when it fits beside the settings buttons, and the prompt's label.
        Component title = Texts.translatable(TITLE_KEY, path());
        int cyclers = blocksEnabled ? 3 : 2;
        // The title is skipped when it would overlap the settings buttons.
        if (f_96547_.m_92852_(title) <= f_96543_ - 2 * MARGIN - cyclers * (SETTING_WIDTH + 4) - DYSLEXIC_WIDTH - 4) {
            canvas.text(f_96547_, title.m_7532_(), MARGIN, MARGIN, theme.color(Theme.Role.TEXT), true);
        }
        if (prompt != Prompt.NONE) {
            canvas.text(f_96547_, promptLabel().m_7532_(), MARGIN, TOP + 3,
                    theme.color(Theme.Role.TEXT), false);
        }

        // The code outline marks focus only while no prompt is open.
        if (region == Region.CODE && prompt == Prompt.NONE) {
            canvas.outline(codeLeft, textTop, textRight - codeLeft, textBottom - textTop, theme.color(Theme.Role.FOCUS));
        }

        Optional<EditorModel.Selection> selection = model().selection();
        int caretOffset = model().caretOffset();
        OptionalInt partner = model().matchingBracket();
        int origin = -1;
        // With text a(b), a caret at 1 uses the ( at offset 1; a caret at 4, after the ), uses
        // offset 3.
        if (partner.isPresent()) {
            // The bracket under the caret takes precedence over the one before it.
            origin = caretOffset < text.length() && BRACKETS.indexOf(text.charAt(caretOffset)) >= 0
                    ? caretOffset : caretOffset - 1;
        }
        // From here on, drawing is in scaled text units relative to the code pane's top-left,
        // clipped to the pane.
        canvas.clip(codeLeft + 1, textTop + 1, textRight - 1, textBottom - 1);
        canvas.push();
        canvas.translate(codeLeft, textTop);
        canvas.scale(scale, scale);
        // Any mouse movement restarts the hover delay.
        if (mouseX != hoverX || mouseY != hoverY) {
            hoverX = mouseX;
            hoverY = mouseY;
            hoverTicks = 0;
            hoverText = null;
        }
        List<Integer> rows = model().visibleLines();
        // With the code hidden no rows are drawn.
        int last = codeShown() ? Math.min(rows.size(), firstLine + visibleLines()) : firstLine;
        for (int row = firstLine; row < last; row++) {
            int line = rows.get(row);
            // Rows are lineHeight apart with a 1-pixel top inset.
            int y = (row - firstLine) * lineHeight + 1;
            // The black box's stop and loop lines are washed first.
            int fill = boxFill(line);
            if (fill != 0) {
                // The wash runs from the text start to the pane's right edge, converted to scaled
                // units.
                int right = (int) ((textRight - codeLeft) / scale);
                canvas.fill(textLeft, y - 1, right, y + lineHeight - 1, fill);
            }
            drawGutter(canvas, line, y);

            int lineStart = buffer.lineStart(line);
            int lineEnd = buffer.lineEnd(line);
            String lineText = buffer.line(line);
            if (selection.isPresent()) {
                int from = Math.max(selection.get().start(), lineStart);
                int to = Math.min(selection.get().end(), lineEnd);
                // An empty line inside the selection still shows as selected.
                if (from < to || (from == to && selection.get().start() < lineStart && selection.get().end() > lineEnd)) {
                    // Selection x values are prefix widths of the line; the fill is at least 2
                    // wide, so a selected empty line shows.
                    int x0 = textLeft + textWidth(lineText.substring(0, from - lineStart));
                    int x1 = textLeft + textWidth(lineText.substring(0, to - lineStart));
                    canvas.fill(x0, y - 1, Math.max(x1, x0 + 2), y + lineHeight - 1, theme.color(Theme.Role.SELECTION));
                }
            }
            // The bracket and its partner are filled before the text is drawn over them.
            if (partner.isPresent()) {
                highlightChar(canvas, lineText, lineStart, lineEnd, partner.getAsInt(), textLeft, y);
                highlightChar(canvas, lineText, lineStart, lineEnd, origin, textLeft, y);
            }
            drawLine(canvas, line, lineText, lineStart, lineEnd, textLeft, y);
            // A folded line shows " ... }" after its text in the comment colour.
            if (model().folds().isFolded(line)) {
                drawText(canvas, " ... }", textLeft + textWidth(lineText), y, theme.color(Highlighter.Style.COMMENT));
            }
            drawUnderlines(canvas, line, lineText, textLeft, y);

            // One caret bar per caret on this line, extra carets included.
            for (int column : model().caretColumns(line)) {
                int x = textLeft + textWidth(lineText.substring(0, column));
                canvas.fill(x, y - 1, x + 1, y + lineHeight - 1, theme.color(Theme.Role.CARET));
            }
        }
        // The scaling and clip end before the panels and overlays, which are placed in screen
        // pixels.
        canvas.pop();
        canvas.unclip();
        BlackBoxModel shown = box;
        if (shown != null && boxShown) {
            BlackBoxPanel.draw(canvas, f_96547_, theme, textStyle, scale, shown, heldReport != null,
                    region == Region.BOX || region == Region.VARIABLES,
                    region == Region.VARIABLES ? variable : -1,
                    boxLeft(), textTop, f_96543_ - MARGIN, textBottom);
        }
        // The blocks area is drawn after the code rows and the black box; hit tests and tooltips
        // there use the fixed pointer when one is set.
        if (blocksShown()) {
            // A fixed pointer, when one is set, replaces the real one.
            int[] pointer = smokeMouse;
            drawBlocksArea(canvas, pointer != null ? pointer[0] : mouseX, pointer != null ? pointer[1] : mouseY);
        }
        drawPanel(canvas);
        drawStatus(canvas);
        drawConsole(canvas);
        drawInput(canvas);
        if (sheetOpen) {
            drawSheet(canvas);
        }
        // Completion and signature popups follow the caret, so they appear only while the code is
        // drawn.
        if (codeShown()) {
            drawCompletion(canvas);
            drawSignature(canvas);
        }
        // The palette suppresses the locked-word and hover tooltips, and a locked-word tooltip
        // takes precedence over the hover text.
        if (palette != null) {
            drawPalette(canvas, mouseX, mouseY);
        } else if (!lockedTooltip(canvas, mouseX, mouseY) && hoverText != null) {
            canvas.tooltip(f_96547_, List.of(hoverText.m_7532_()), mouseX, mouseY);
        }
        hardwareTooltip(canvas, mouseX, mouseY);
        super.draw(canvas, mouseX, mouseY, partialTick);
    }

    /** The function palette: a title with the filter, one row per entry with its summary, and a hint at the bottom. */
    private void drawPalette(Canvas canvas, int mouseX, int mouseY) {
        List<PaletteRow> rows = palette;
        if (rows == null) {
            return;
        }
        int top = textTop();
        int bottom = sheetBottom();
        int lineHeight = lineHeight();
        int right = f_96543_ - MARGIN;
        // room is the label width: the panel's inner width less 4 pixels on each side.
        int room = right - MARGIN - 8;
        canvas.fill(MARGIN, top, right, bottom, theme.color(Theme.Role.PANEL));
        canvas.outline(MARGIN, top, right - MARGIN, bottom - top, theme.color(Theme.Role.FOCUS));
        Component title = Texts.translatable(PALETTE_TITLE_KEY);
        canvas.text(f_96547_, title.m_7532_(), MARGIN + 4, top + 4, theme.color(Theme.Role.TEXT), false);
        // The filter is shown after the title.
        int filterX = MARGIN + 4 + f_96547_.m_92852_(title) + 8;
        // The filter is drawn only when there is space right of the title, cut to fit.
        if (filterX < right - 4) {
            canvas.text(f_96547_, f_96547_.m_92834_(Texts.translatable(PALETTE_FILTER_KEY, paletteFilter)
                    .getString(), right - 4 - filterX), filterX, top + 4, theme.color(Theme.Role.LINK), false);
        }
        int first = paletteFirst();
        int last = Math.min(rows.size(), first + paletteRoom());
        int hovered = paletteRowAt(mouseX, mouseY);
        for (int i = first; i < last; i++) {
            PaletteRow row = rows.get(i);
            // Row i sits one line below the title for each row after first.
            int y = top + 4 + lineHeight * (1 + (i - first));
            // Headings use the status colour and are never highlighted.
            if (row.snippet().isEmpty()) {
                canvas.text(f_96547_, f_96547_.m_92834_(row.label(), room),
                        MARGIN + 4, y, theme.color(Theme.Role.STATUS), false);
                continue;
            }
            if (i == paletteRow) {
                canvas.fill(MARGIN + 2, y - 1, right - 2, y + lineHeight - 1,
                        theme.color(Theme.Role.POPUP_SELECTED));
            }
            String label = f_96547_.m_92834_(row.label(), room);
            canvas.text(f_96547_, label, MARGIN + 4, y, theme.color(Theme.Role.TEXT), false);
            // The summary starts 8 pixels after the label and is cut to the remaining width.
            int x = MARGIN + 4 + f_96547_.m_92895_(label) + 8;
            if (!row.summary().isEmpty() && x < right - 4) {
                canvas.text(f_96547_, f_96547_.m_92834_(row.summary(), right - 4 - x), x, y,
                        theme.color(i == paletteRow ? Theme.Role.TEXT : Theme.Role.COMMENT), false);
            }
            // The hovered row shows its full label and summary as a tooltip.
            if (i == hovered) {
                MutableComponent whole = Texts.literal(row.label());
                if (!row.summary().isEmpty()) {
                    whole.m_130946_("\n").m_130946_(row.summary());
                }
                // The tooltip wraps at half the width, but at no less than 120 pixels.
                canvas.tooltip(f_96547_, f_96547_.m_92923_(whole, Math.max(120, f_96543_ / 2)),
                        mouseX, mouseY);
            }
        }
        canvas.text(f_96547_, Texts.translatable(PALETTE_HINT_KEY).m_7532_(), MARGIN + 4, bottom - lineHeight,
                theme.color(Theme.Role.STATUS), false);
    }

    /** How many palette rows fit between the title and the hint. */
    private int paletteRoom() {
        // Two rows go to the title and the hint: a 200-pixel area gives (200 − 4) / 11 − 2 = 15.
        return Math.max(1, (sheetBottom() - textTop() - 4) / lineHeight() - 2);
    }

    /** The first drawn palette row, keeping the selected row in view. */
    private int paletteFirst() {
        // Clamped between the first start that keeps the selected row at the bottom and the
        // selected row itself: room 10, row 15 and top 0 give 6.
        return Numbers.clamp(paletteTop, Math.max(0, paletteRow - paletteRoom() + 1), Math.max(0, paletteRow));
    }

    /** The palette row under a point, or -1. */
    private int paletteRowAt(double mouseX, double mouseY) {
        List<PaletteRow> rows = palette;
        // Rows start one line plus 3 pixels below textTop; a point past the drawn rows or the
        // list's end gives −1.
        int offset = (int) Math.floor(mouseY) - (textTop() + 3 + lineHeight());
        if (rows == null || mouseX < MARGIN || mouseX >= f_96543_ - MARGIN || offset < 0) {
            return -1;
        }
        int index = paletteFirst() + offset / lineHeight();
        return offset / lineHeight() < paletteRoom() && index < rows.size() ? index : -1;
    }

    /** The shortcut sheet, one page at a time, paged to fit the area it is drawn in. */
    private void drawSheet(Canvas canvas) {
        List<List<KeyDecoder.Shortcut>> pages = sheetPages();
        // The window may have shrunk since the page was chosen.
        int page = Math.min(sheetPage, pages.size() - 1);
        int top = textTop();
        int bottom = sheetBottom();
        int lineHeight = lineHeight();
        canvas.fill(MARGIN, top, f_96543_ - MARGIN, bottom, theme.color(Theme.Role.PANEL));
        canvas.text(f_96547_,
                Texts.translatable(SHEET_TITLE_KEY, page + 1, pages.size()).m_7532_(),
                MARGIN + 4, top + 4, theme.color(Theme.Role.TEXT), false);
        int y = top + 4 + lineHeight;
        // Each shortcut's chord is drawn once in the left column; its effect can take several
        // rows.
        for (KeyDecoder.Shortcut row : pages.get(page)) {
            canvas.text(f_96547_, Texts.literal(row.chord()).m_7532_(),
                    MARGIN + 4, y, theme.color(Theme.Role.STATUS), false);
            // A wrapped effect takes as many rows as it needs.
            for (FormattedCharSequence line : sheetEffect(row)) {
                canvas.text(f_96547_, line, MARGIN + 4 + SHEET_CHORD_WIDTH, y,
                        theme.color(Theme.Role.TEXT), false);
                y += lineHeight;
            }
        }
        canvas.text(f_96547_, Texts.translatable(SHEET_LAYOUT_KEY).m_7532_(),
                MARGIN + 4, bottom - lineHeight, theme.color(Theme.Role.STATUS), false);
    }

    /** The shortcuts split into pages that fit the sheet. */
    private List<List<KeyDecoder.Shortcut>> sheetPages() {
        // Rows are packed greedily: with room for 5 lines and effects of 2, 2 and 2 lines, pages
        // hold two shortcuts and then one. A shortcut taller than room still gets a page, and a
        // final page is always added.
        int room = Math.max(1, (sheetBottom() - textTop() - 4) / lineHeight() - 2);
        List<List<KeyDecoder.Shortcut>> pages = new ArrayList<>();
        List<KeyDecoder.Shortcut> page = new ArrayList<>();
        int used = 0;
        for (KeyDecoder.Shortcut row : KeyDecoder.sheet(blocksEnabled)) {
            int lines = sheetEffect(row).size();
            if (!page.isEmpty() && used + lines > room) {
                pages.add(page);
                page = new ArrayList<>();
                used = 0;
            }
            page.add(row);
            used += lines;
        }
        pages.add(page);
        return pages;
    }

    /** A shortcut's effect, wrapped to its column. */
    private List<FormattedCharSequence> sheetEffect(KeyDecoder.Shortcut row) {
        // Wrapped to the width right of the chord column, so the line count matches what drawSheet
        // draws.
        return f_96547_.m_92923_(styled(Texts.translatable(row.messageKey()).getString()),
                f_96543_ - 2 * MARGIN - 8 - SHEET_CHORD_WIDTH);
    }

    /** The bottom of the sheet and the palette: the bottom of the input line. */
    private int sheetBottom() {
        // The sheet and the palette both end at the bottom of the input line.
        return inputTop() + INPUT_HEIGHT;
    }

    /** Fill the character at {@code offset}, when it is on this line, with the selection colour. */
    private void highlightChar(Canvas canvas, String lineText, int lineStart, int lineEnd,
                               int offset, int textLeft, int y) {
        // Offsets outside [lineStart, lineEnd) are ignored, including −1 when there is no origin.
        if (offset < lineStart || offset >= lineEnd) {
            return;
        }
        int x0 = textLeft + textWidth(lineText.substring(0, offset - lineStart));
        int x1 = textLeft + textWidth(lineText.substring(0, offset - lineStart + 1));
        canvas.fill(x0, y - 1, Math.max(x1, x0 + 2), y + lineHeight() - 1, theme.color(Theme.Role.SELECTION));
    }

    private void drawGutter(Canvas canvas, int line, int y) {
        // One glyph per line: a diagnostic first (the first error, else the first marker), then
        // the stop, loop and breakpoint marks.
        List<Marker> markers = model().diagnosticsOnLine(line);
        if (!markers.isEmpty()) {
            Marker worst = markers.stream().filter(Marker::error).findFirst().orElse(markers.get(0));
            canvas.text(f_96547_, glyphOf(worst), 2, y, severityColor(worst), false);
        } else if (stopOn(line)) {
            canvas.text(f_96547_, "\u25b6", 2, y, theme.color(Theme.Role.NOTE), false);
        } else if (loopOn(line)) {
            canvas.text(f_96547_, "\u21bb", 2, y, theme.color(Theme.Role.WARNING), false);
        } else if (breakpointOn(line)) {
            canvas.text(f_96547_, "\u25cf", 2, y, theme.color(Theme.Role.ERROR), false);
        }
        if (model().folds().isFoldable(line)) {
            String glyph = model().folds().isFolded(line) ? "+" : "-";
            drawText(canvas, glyph, FOLD_X, y, theme.color(Theme.Role.LINE_NUMBER));
        }
        String number = Integer.toString(line + 1);
        // Line numbers are one-based and right-aligned 4 pixels before the gutter's end.
        int numberX = gutterWidth() - 4 - textWidth(number);
        drawText(canvas, number, numberX, y, theme.color(Theme.Role.LINE_NUMBER));
    }

    /** The gutter glyph: x for errors, ! for warnings, i otherwise. */
    private static String glyphOf(Marker marker) {
        // A non-error whose code starts with W counts as a warning.
        return marker.error() ? "x" : marker.code().startsWith("W") ? "!" : "i";
    }

    private int severityColor(Marker marker) {
        return theme.color(marker.error() ? Theme.Role.ERROR
                : marker.code().startsWith("W") ? Theme.Role.WARNING : Theme.Role.NOTE);
    }

    /** Draw a line in its highlight colours; text outside any span is drawn as an identifier. */
    private void drawLine(Canvas canvas, int line, String lineText, int lineStart, int lineEnd, int textLeft, int y) {
        // Spans are clipped to the line; a gap before a span advances x by its width, and text
        // after the last span is drawn in the identifier colour.
        int x = textLeft;
        int cursor = lineStart;
        for (Highlighter.StyledSpan span : model().spansOnLine(line)) {
            int from = Math.max(span.start(), lineStart);
            int to = Math.min(span.end(), lineEnd);
            if (from > cursor) {
                x += textWidth(lineText.substring(cursor - lineStart, from - lineStart));
            }
            String piece = lineText.substring(from - lineStart, to - lineStart);
            drawText(canvas, piece, x, y, theme.color(span.style()));
            x += textWidth(piece);
            cursor = to;
        }
        if (cursor < lineEnd) {
            drawText(canvas, lineText.substring(cursor - lineStart),
                    x, y, theme.color(Highlighter.Style.IDENTIFIER));
        }
    }

    /** A one-pixel underline under each diagnostic's range, in its severity colour, at least UNDERLINE_MIN wide. */
    private void drawUnderlines(Canvas canvas, int line, String lineText, int textLeft, int y) {
        for (Marker marker : model().diagnosticsOnLine(line)) {
            // Column and end are clamped to the line, so a range past the end still underlines at
            // the end, at least UNDERLINE_MIN wide.
            int column = Math.min(marker.column(), lineText.length());
            int end = Math.min(column + marker.length(), lineText.length());
            int x0 = textLeft + textWidth(lineText.substring(0, column));
            int x1 = Math.max(x0 + UNDERLINE_MIN, x0 + textWidth(lineText.substring(column, end)));
            // The underline sits on the last pixel row of the 9-pixel glyph box.
            int underlineY = y + 9 - 1;
            canvas.fill(x0, underlineY, x1, underlineY + 1, severityColor(marker));
        }
    }

    private void drawPanel(Canvas canvas) {
        // Row 0 takes the severity colour and the codex row the link colour with an underline;
        // rows are 9 units apart at the font scale.
        int rows = panelRows();
        Optional<Marker> selected = selectedMarker();
        if (rows == 0 || selected.isEmpty()) {
            return;
        }
        Marker marker = selected.get();
        int top = textBottom();
        int bottom = top + panelHeight();
        canvas.fill(MARGIN, top, f_96543_ - MARGIN, bottom, theme.color(Theme.Role.PANEL));
        if (region == Region.PANEL) {
            canvas.outline(MARGIN, top, f_96543_ - 2 * MARGIN, bottom - top, theme.color(Theme.Role.FOCUS));
        }
        // The panel text is drawn at the font scale.
        float scale = settings.fontScale();
        List<String> lines = panelRows(marker);
        int codex = DiagnosticPanel.codexLine(lines, codexLabel());
        int innerWidth = panelInnerWidth();
        canvas.clip(MARGIN + 1, top + 1, f_96543_ - MARGIN - 1, bottom - 1);
        canvas.push();
        canvas.translate(MARGIN + 2, top + 2);
        canvas.scale(scale, scale);
        for (int row = 0; row < rows; row++) {
            // Each wrapped row is clipped again to the inner width.
            String line = clip(lines.get(row), innerWidth);
            int y = row * 9;
            int color = row == 0 ? severityColor(marker)
                    : row == codex ? theme.color(Theme.Role.LINK) : theme.color(Theme.Role.TEXT);
            drawText(canvas, line, 0, y, color);
            // The codex link is underlined.
            if (row == codex) {
                canvas.fill(0, y + 9 - 1, textWidth(line), y + 9, color);
            }
        }
        canvas.pop();
        canvas.unclip();
    }

    /** The status line: dirty mark and caret, then a timed message, a locked word, a diagnostic, or the miner's state. */
    private void drawStatus(Canvas canvas) {
        int y = f_96544_ - bottomBar() + 3;
        // Reset each draw, so the hardware tooltip only appears while the state is actually drawn.
        stateLeft = Integer.MAX_VALUE;
        // The left part is "* " when dirty, then the caret as TextPosition prints it.
        String status = (model().isDirty() ? "* " : "") + model().caret();
        int x = MARGIN + f_96547_.m_92895_(status) + 8;
        int room = f_96543_ - MARGIN - x;
        Component timed = statusText;
        // A timed message too long for the line is wrapped upwards over a panel background.
        if (timed != null && f_96547_.m_92852_(timed) > room) {
            List<FormattedCharSequence> lines = f_96547_.m_92923_(timed, f_96543_ - 2 * MARGIN);
            int last = lines.size() - 1;
            // The last wrapped line stays on the status line; earlier ones go 9 pixels upward
            // each.
            int top = y - last * 9;
            canvas.fill(MARGIN, top - 2, f_96543_ - MARGIN, y + 9,
                    theme.color(Theme.Role.PANEL));
            for (int row = 0; row < lines.size(); row++) {
                canvas.text(f_96547_, lines.get(row), MARGIN, top + row * 9,
                        theme.color(Theme.Role.TEXT), false);
            }
            return;
        }
        // One message follows, in priority: the timed status, a locked word at the caret, the
        // selected diagnostic's first line, no miner, then the state with the idle hint.
        canvas.text(f_96547_, status, MARGIN, y, theme.color(Theme.Role.STATUS), false);
        if (timed != null) {
            canvas.text(f_96547_, timed.m_7532_(), x, y, theme.color(Theme.Role.TEXT), false);
        } else {
            Optional<LockedWords.Unlock> locked = lockedAt(model().caretOffset());
            if (locked.isPresent()) {
                // The caret is on a locked word: say how to unlock it.
                Component tooltip = Texts.translatable(locked.get().key(), locked.get().argument());
                canvas.text(f_96547_, f_96547_.m_92854_(tooltip, room).getString(), x, y,
                        theme.color(Theme.Role.LOCKED), false);
            } else {
                Optional<Marker> selectedMarker = selectedMarker();
                if (selectedMarker.isPresent()) {
                    String message = f_96547_.m_92834_(DiagnosticPanel.lines(selectedMarker.get()).get(0), room);
                    canvas.text(f_96547_, message, x, y,
                            severityColor(selectedMarker.get()), false);
                } else if (!link.present()) {
                    Component noMiner = Texts.translatable(NO_MINER_KEY);
                    canvas.text(f_96547_, f_96547_.m_92854_(noMiner, room).getString(), x, y,
                            theme.color(Theme.Role.LOCKED), false);
                } else {
                    // The miner's state, right-aligned; its position is kept for the hardware tooltip.
                    VisualState visual = link.state().get();
                    // THROTTLED shows the gauge value instead of the state name.
                    Component state = visual == VisualState.THROTTLED
                            ? Texts.translatable(GAUGE_KEY, link.gauge().getAsInt())
                            : Texts.translatable(STATE_KEY_PREFIX + visual.name().toLowerCase(Locale.ROOT));
                    String text = f_96547_.m_92854_(state, room).getString();
                    int stateX = f_96543_ - MARGIN - f_96547_.m_92895_(text);
                    canvas.text(f_96547_, text, stateX, y, theme.color(Theme.Role.STATUS), false);
                    stateLeft = stateX;
                    stateTop = y;
                    // The idle hint, when it fits before the state.
                    Component idle = Texts.translatable(IDLE_HINT_KEY);
                    // The hint is drawn only when it fits between the left part and the state.
                    if (f_96547_.m_92852_(idle) <= stateX - MARGIN - x) {
                        canvas.text(f_96547_, idle.m_7532_(), x, y, theme.color(Theme.Role.LINE_NUMBER), false);
                    }
                }
            }
        }
    }

    /** How to unlock the locked word at {@code offset}, if there is one. */
    private Optional<LockedWords.Unlock> lockedAt(int offset) {
        // Only LOCKED spans on the offset's line that contain it count, start inclusive and end
        // exclusive.
        int line = model().buffer().positionAt(offset).line();
        for (Highlighter.StyledSpan span : model().spansOnLine(line)) {
            if (span.style() != Highlighter.Style.LOCKED || span.start() > offset || offset >= span.end()) {
                continue;
            }
            // The spans index the highlighted text.
            return model().locked().unlockOf(highlightedText.substring(span.start(), span.end()));
        }
        return Optional.empty();
    }

    /** A tooltip for the locked word under the pointer; true when one was drawn. */
    private boolean lockedTooltip(Canvas canvas, int mouseX, int mouseY) {
        // positionAt gives null past a line's end, so there is no tooltip there.
        TextPosition at = positionAt(mouseX, mouseY);
        if (at == null) {
            return false;
        }
        Optional<LockedWords.Unlock> unlock = lockedAt(
                model().buffer().lineStart(at.line()) + at.column());
        unlock.ifPresent(u -> canvas.tooltip(f_96547_,
                List.of(Texts.translatable(u.key(), u.argument()).m_7532_()), mouseX, mouseY));
        return unlock.isPresent();
    }

    /** The hardware tooltip, shown while the pointer is over the miner's state on the status line. */
    private void hardwareTooltip(Canvas canvas, int mouseX, int mouseY) {
        // Hidden while the sheet or palette covers the screen; the hit box runs from the state
        // text's left edge to the right margin, 9 pixels tall.
        if (sheetOpen || palette != null) {
            return;
        }
        if (mouseX < stateLeft || mouseX >= f_96543_ - MARGIN || mouseY < stateTop || mouseY >= stateTop + 9) {
            return;
        }
        List<Component> lines = hardwareLines(link.hardware().getAsInt());
        canvas.tooltip(f_96547_, lines.stream().map(Component::m_7532_).toList(), mouseX, mouseY);
    }

    /** One line per upgrade kind with its tier; empty when {@code packed} is zero. */
    static List<Component> hardwareLines(int packed) {
        // Each Upgrade reads its tier from the same packed int; every kind gets a line, in
        // declaration order.
        if (packed == 0) {
            return List.of();
        }
        List<Component> lines = new ArrayList<>();
        for (Upgrade kind : Upgrade.values()) {
            int tier = kind.tier(packed);
            lines.add(Texts.translatable(HARDWARE_KEY_PREFIX + kind.name().toLowerCase(Locale.ROOT),
                    tier, kind.line(tier)));
        }
        return lines;
    }

    /** The text position under a pixel, or {@code null} outside the code text or past a line's end. */
    private @Nullable TextPosition positionAt(int mouseX, int mouseY) {
        // Same mapping as a click: unscaled x from the text start, then the clipped prefix length;
        // a column at or past the line's length gives null.
        if (!codeShown() || mouseX < codeLeft() || mouseX >= textRight()) {
            return null;
        }
        int line = lineAt(mouseY);
        int localX = (int) ((mouseX - codeLeft()) / settings.fontScale()) - textLeft();
        if (line < 0 || localX < 0) {
            return null;
        }
        String lineText = model().buffer().line(line);
        int column = clip(lineText, localX).length();
        return column < lineText.length() ? new TextPosition(line, column) : null;
    }

    /** The hover text for the position under the pointer. */
    private @Nullable Component hoverText() {
        // Uses the pointer position stored by draw, not the live pointer.
        TextPosition at = positionAt(hoverX, hoverY);
        if (at == null) {
            return null;
        }
        return model().hover(at).map(this::hoverLines).orElse(null);
    }

    /** The hover as text: the declaration, then any documentation summary in the comment colour. */
    private Component hoverLines(Hover hover) {
        // Symbol: the declaration with its header in angle brackets when known; member: record {
        // declaration }; macro: its define line; tag: kind and name. Any other hover type throws.
        String head;
        if (hover instanceof Hover.SymbolHover symbol) {
            head = symbol.header() == null ? symbol.declaration()
                    : symbol.declaration() + "  <" + symbol.header() + ">";
        } else if (hover instanceof Hover.MemberHover member) {
            head = member.record() + " { " + member.declaration() + " }";
        } else if (hover instanceof Hover.MacroHover macro) {
            head = macro.defineLine();
        } else if (hover instanceof Hover.TagHover tag) {
            head = tag.kind().name().toLowerCase(Locale.ROOT) + " " + tag.name();
        } else {
            throw new IllegalStateException(hover.getClass().getName());
        }
        MutableComponent text = Texts.literal(head);
        // Only symbols carry a documentation summary, added on a new line in the comment colour.
        if (hover instanceof Hover.SymbolHover symbol) {
            symbol.documentation()
                    .flatMap(key -> model().documentation(key, locale.code()))
                    .ifPresent(summary -> text.m_130946_("\n").m_7220_(Texts.literal(summary)
                            .m_130938_(style -> style.m_178520_(theme.color(Theme.Role.COMMENT)))));
        }
        return text;
    }

    /**
     * The signature popup near the caret, with the active parameter emphasised and a documentation summary when
     * there is one; placed above the caret, or below when there is no room above.
     */
    private void drawSignature(Canvas canvas) {
        // Without help, a notice in the locked colour is shown when the model reports the
        // signature missing; otherwise nothing is drawn.
        Optional<SignatureHelp> help = model().signature();
        Optional<String> summary = Optional.empty();
        Component line;
        if (help.isPresent()) {
            MutableComponent signature = Texts.empty();
            for (SignatureText.Span span : SignatureText.spans(help.get())) {
                // The active parameter is bold and underlined.
                signature.m_7220_(Texts.literal(span.text())
                        .m_130938_(style -> style.m_178520_(theme.color(Theme.Role.TEXT))
                                .m_131136_(span.active()).m_131162_(span.active())));
            }
            line = signature;
            summary = help.get().signature().documentation()
                    .flatMap(key -> model().documentation(key, locale.code()));
        } else if (model().signatureMissing()) {
            line = messages().literal(NO_SIGNATURE_KEY, Map.of())
                    .m_130938_(style -> style.m_178520_(theme.color(Theme.Role.LOCKED)));
        } else {
            return;
        }
        TextPosition caret = model().caret();
        float scale = settings.fontScale();
        int lineHeight = lineHeight();
        // Two rows when a summary is shown.
        int rows = summary.isPresent() ? 2 : 1;
        int popupWidth = Math.max(f_96547_.m_92852_(line),
                summary.map(f_96547_::m_92895_).orElse(0)) + 4;
        int caretX = textLeft() + textWidth(model().buffer().line(caret.line()).substring(0, caret.column()));
        // x follows the caret in screen pixels, kept between codeLeft and the right margin less
        // the popup width.
        int x = Math.max(codeLeft(), Math.min(f_96543_ - MARGIN - popupWidth, codeLeft() + Math.round(caretX * scale)));
        int caretTop = textTop() + Math.round((rowOf(caret.line()) - firstLine) * lineHeight * scale);
        // The popup goes rows × lineHeight above the caret's top; when that passes textTop it goes
        // one scaled row below the caret's top instead.
        int y = caretTop - rows * lineHeight;
        if (y < textTop()) {
            y = caretTop + Math.round(lineHeight * scale);
        }
        canvas.fill(x, y, x + popupWidth, y + rows * lineHeight, theme.color(Theme.Role.POPUP));
        canvas.text(f_96547_, line.m_7532_(), x + 2, y + 1, theme.color(Theme.Role.TEXT), false);
        if (summary.isPresent()) {
            canvas.text(f_96547_, summary.get(), x + 2, y + 1 + lineHeight,
                    theme.color(Theme.Role.COMMENT), false);
        }
    }

    /** The console strip: a title and the latest output lines. */
    private void drawConsole(Canvas canvas) {
        if (!consoleShown) {
            return;
        }
        int top = consoleTop();
        int bottom = top + consoleHeight();
        canvas.fill(MARGIN, top, f_96543_ - MARGIN, bottom, theme.color(Theme.Role.PANEL));
        if (region == Region.CONSOLE) {
            canvas.outline(MARGIN, top, f_96543_ - 2 * MARGIN, bottom - top, theme.color(Theme.Role.FOCUS));
        }
        int y = top + 2;
        canvas.text(f_96547_, Texts.translatable(CONSOLE_TITLE_KEY).m_7532_(), MARGIN + 2, y,
                theme.color(Theme.Role.STATUS), false);
        int room = f_96543_ - 2 * MARGIN - 4;
        ConsolePanel console = ConsolePanel.shared();
        // visible gives up to consoleRows lines, drawn top to bottom.
        List<ConsolePanel.Line> visible = console.visible(consoleRows());
        // The row of the line being read.
        int read = visible.size() - 1 - (console.reading() - console.scroll());
        for (int row = 0; row < visible.size(); row++) {
            ConsolePanel.Line line = visible.get(row);
            y += 9;
            // With 6 lines shown, reading 2 and scroll 0, row 5 − 2 = 3 is outlined, only while
            // the console has focus.
            if (region == Region.CONSOLE && row == read) {
                canvas.outline(MARGIN + 1, y - 1, room + 2, 9,
                        theme.color(Theme.Role.FOCUS));
            }
            // Error output is marked with a leading '!'.
            String text = line.kind() == ConsolePanel.Kind.STDERR ? "!" + line.text() : line.text();
            // Output, error and echoed input get the text, error and note colours.
            int color = switch (line.kind()) {
                case STDOUT -> theme.color(Theme.Role.TEXT);
                case STDERR -> theme.color(Theme.Role.ERROR);
                case STDIN -> theme.color(Theme.Role.NOTE);
            };
            canvas.text(f_96547_, f_96547_.m_92834_(text, room), MARGIN + 2, y, color, false);
        }
    }

    /** The console's input line. */
    private void drawInput(Canvas canvas) {
        int y = inputTop();
        boolean enabled = ConsolePanel.shared().inputEnabled();
        // The box colour shows whether the console is taking input.
        canvas.fill(MARGIN, y, f_96543_ - MARGIN, y + INPUT_HEIGHT,
                theme.color(enabled ? Theme.Role.INPUT_BOX : Theme.Role.PANEL));
        if (input.focused()) {
            canvas.outline(MARGIN, y, f_96543_ - 2 * MARGIN, INPUT_HEIGHT, theme.color(Theme.Role.FOCUS));
        }
        String text = input.text();
        if (text.isEmpty() && !input.focused()) {
            // The placeholder says whether the programme is waiting for input.
            canvas.text(f_96547_,
                    Texts.translatable(enabled ? CONSOLE_PROMPT_KEY : INPUT_KEY).m_7532_(), MARGIN + 3,
                    y + 3, theme.color(enabled ? Theme.Role.LINE_NUMBER : Theme.Role.LOCKED), false);
            return;
        }
        canvas.text(f_96547_, text, MARGIN + 3, y + 3, theme.color(Theme.Role.TEXT), false);
        if (input.focused()) {
            // The caret bar is drawn after the whole text.
            int x = MARGIN + 3 + f_96547_.m_92895_(text);
            canvas.fill(x, y + 2, x + 1, y + INPUT_HEIGHT - 2,
                    theme.color(Theme.Role.CARET));
        }
    }

    /** A completion item's label, with its detail after it. */
    private static String itemLabel(CompletionItem item) {
        // Two spaces separate label and detail; an empty detail adds nothing.
        return item.label() + (item.detail().isEmpty() ? "" : "  " + item.detail());
    }

    /** The completion popup at the caret, below it or above it when there is more room above. */
    private void drawCompletion(Canvas canvas) {
        // Cleared first, so a click after the popup closes cannot hit an old link.
        docLink = null;
        Optional<EditorModel.Completion> completion = model().completion();
        if (completion.isEmpty()) {
            return;
        }
        List<CompletionItem> items = completion.get().list().items();
        int selected = completion.get().selected();
        // The selected item's documentation summary, shown as a link under the items.
        var page = completion.get().selectedItem().documentation()
                .flatMap(key -> model().documentation(key, locale.code()));
        @Nullable String summary = page.orElse(null);
        float scale = settings.fontScale();
        int lineHeight = lineHeight();
        TextPosition caret = model().caret();
        int caretRow = rowOf(caret.line()) - firstLine;
        int caretTop = textTop() + Math.round(caretRow * lineHeight * scale);
        int caretBottom = textTop() + Math.round((caretRow + 1) * lineHeight * scale);
        int summaryRows = summary == null ? 0 : 1;
        int below = textBottom() - caretBottom;
        int above = caretTop - textTop();
        // The popup opens upward only when its rows do not fit below and there is more room above
        // than below.
        boolean up = (Math.min(POPUP_ROWS, items.size()) + summaryRows) * lineHeight * scale > below
                && above > below;
        // At most POPUP_ROWS items and at least 1, with the summary row taken out of the room.
        int visible = Math.max(1, Math.min(POPUP_ROWS,
                (int) ((up ? above : below) / (lineHeight * scale)) - summaryRows));
        // The window is centred on the selection and kept inside the list: selected 10, 8 rows and
        // 20 items give first 6; selected 18 gives 12.
        int first = Math.max(0, Math.min(selected - visible / 2, items.size() - visible));
        int itemRows = Math.min(visible, items.size() - first);
        int popupWidth = POPUP_WIDTH;
        // Width grows to the longest label plus 4, then is capped to the space between the margins
        // in unscaled units.
        for (CompletionItem item : items) {
            // The locked summary wraps instead of widening the popup.
            if (!item.isLockedSummary()) {
                popupWidth = Math.max(popupWidth, f_96547_.m_92895_(itemLabel(item)) + 4);
            }
        }
        popupWidth = Math.min(popupWidth, (int) ((f_96543_ - 2 * MARGIN) / scale));
        List<List<FormattedCharSequence>> labels = new ArrayList<>();
        int itemLines = 0;
        for (int row = 0; row < itemRows; row++) {
            CompletionItem item = items.get(first + row);
            // The locked summary wraps to the popup width and can span several lines; other items
            // are cut to one line.
            labels.add(item.isLockedSummary()
                    ? f_96547_.m_92923_(Texts.literal(messages().text(LOCKED_SUMMARY_KEY,
                            Map.of("count", item.lockedCount()))), popupWidth - 4)
                    : List.of(Texts.literal(f_96547_.m_92834_(itemLabel(item), popupWidth - 4)).m_7532_()));
            itemLines += labels.get(row).size();
        }
        int rows = itemLines + summaryRows;
        int screenWidth = Math.round(popupWidth * scale);
        int screenHeight = Math.round(rows * lineHeight * scale);
        int caretX = textLeft() + textWidth(model().buffer().line(caret.line()).substring(0, caret.column()));
        int x = Math.max(codeLeft(), Math.min(f_96543_ - MARGIN - screenWidth, codeLeft() + Math.round(caretX * scale)));
        // Upward the popup ends at the caret's top but not above textTop; downward it starts at
        // the caret's bottom.
        int y = up ? Math.max(textTop(), caretTop - screenHeight) : caretBottom;
        canvas.push();
        canvas.translate(x, y);
        canvas.scale(scale, scale);
        // From here the popup is drawn in scaled units.
        canvas.fill(0, 0, popupWidth, rows * lineHeight, theme.color(Theme.Role.POPUP));
        if (summary != null) {
            // The summary row comes after all item lines.
            int top = itemLines * lineHeight;
            // The link's screen bounds, for clicks: left, top, bottom, right.
            docLink = new int[]{x, y + Math.round(top * scale),
                    y + Math.round((top + lineHeight) * scale), x + screenWidth};
            canvas.text(f_96547_, f_96547_.m_92834_(summary, popupWidth - 4), 2, top + 1,
                    theme.color(Theme.Role.LINK), false);
        }
        // A wrapped item is highlighted across all its lines.
        int rowY = 0;
        for (int row = 0; row < itemRows; row++) {
            List<FormattedCharSequence> label = labels.get(row);
            // The selected item's highlight covers all its wrapped lines.
            if (first + row == selected) {
                canvas.fill(0, rowY, popupWidth, rowY + label.size() * lineHeight,
                        theme.color(Theme.Role.POPUP_SELECTED));
            }
            int color = items.get(first + row).isLockedSummary()
                    ? theme.color(Theme.Role.LINK) : theme.color(Theme.Role.TEXT);
            for (FormattedCharSequence line : label) {
                canvas.text(f_96547_, line, 2, rowY + 1, color, false);
                rowY += lineHeight;
            }
        }
        canvas.pop();
    }
}
