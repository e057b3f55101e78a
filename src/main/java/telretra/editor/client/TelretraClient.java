package telretra.editor.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.common.automaton.MinerEntity;
import telretra.common.automaton.VisualState;
import telretra.common.content.BuiltinContent;
import telretra.common.debug.BlackBoxData;
import telretra.common.mission.ReportData;
import telretra.common.net.Payloads;
import telretra.common.progression.BoardData;
import telretra.common.progression.CodexBlock;
import telretra.common.progression.ProgressSyncData;
import telretra.common.server.CodeScrolls;
import telretra.common.terminal.EditorProfiles;
import telretra.common.terminal.Marker;
import telretra.common.terminal.ProgramCompiler;
import telretra.compat.canvas.AdvancementTab;
import telretra.compat.canvas.ClientHooks;
import telretra.compat.canvas.TelretraKeys;
import telretra.compat.canvas.ToastWindow;
import telretra.compat.mc.Mc;
import telretra.compat.text.Texts;
import telretra.content.ContentId;
import telretra.content.model.CodexEntry;
import telretra.content.model.Quest;
import telretra.content.model.SkillTreeNode;
import telretra.content.pack.ContentPack;
import telretra.editor.codex.CodexIndexModel;
import telretra.editor.codex.CodexIndexScreen;
import telretra.editor.codex.CodexModel;
import telretra.editor.codex.CodexScreen;
import telretra.editor.codex.LibraryScreen;
import telretra.editor.hub.Hub;
import telretra.editor.hub.HubScreen;
import telretra.editor.hub.HubTab;
import telretra.editor.hub.QuestsScreen;
import telretra.editor.hub.StatsModel;
import telretra.editor.hub.StatsScreen;
import telretra.editor.model.ConsolePanel;
import telretra.editor.model.MinerLink;
import telretra.editor.model.PaletteRow;
import telretra.editor.net.ClientNet;
import telretra.editor.net.LanguageReporter;
import telretra.editor.progress.MissionBoardModel;
import telretra.editor.progress.MissionBoardScreen;
import telretra.editor.progress.SkillTreeModel;
import telretra.editor.progress.SkillTreeScreen;
import telretra.editor.quest.QuestListModel;
import telretra.editor.report.ReportActions;
import telretra.editor.report.ReportModel;
import telretra.editor.report.ReportScreen;
import telretra.editor.screen.EditorActions;
import telretra.editor.screen.EditorScreen;
import telretra.editor.screen.WorkspaceCompletions;
import telretra.i18n.MessageKey;
import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;
import telretra.lang.profile.LanguageProfile;

/**
 * Client side of Telretra: handles the server's packets and opens the editor and
 * hub screens.
 */
public final class TelretraClient {

    /** Opens the hub; bound to K (key code 75) by default. */
    private static final KeyMapping OPEN = TelretraKeys.mapping("ui.telretra.hub.key.open", 75);

    /** One key per hub tab, unbound by default. */
    private static final Map<HubTab, KeyMapping> TAB_KEYS = tabKeys();

    /**
     * Translation key for the action bar notice that openHub shows when the server does not accept
     * Payloads.HubOpened.
     */
    private static final String NO_SERVER_KEY = "ui.telretra.hub.no_server";

    /** Contact line for the about page, supplied at install time. */
    private static Supplier<@Nullable String> contact = () -> null;

    /** A black box that arrived while no editor was open, held for the report that follows it. */
    private static @Nullable BlackBoxData pendingBox;

    /** Client tick when {@link #pendingBox} was stored, to pair it with a report arriving right after. */
    private static long pendingBoxTick;

    /** A mission report held until the editor of its terminal opens. */
    private static @Nullable ReportData pendingReport;

    /**
     * The library ids the client knows, diffed on each sync to toast newly learned
     * snippets. {@link #librarySynced} tells whether a sync has happened yet.
     */
    private static Set<String> library = Set.of();

    /**
     * Reset to false on disconnect, so the first library sync in each world is treated as a first
     * sync again.
     */
    private static boolean librarySynced;

    /**
     * Optional test hook named by the {@code telretra.client.probe} system property: a
     * class whose static {@code tick(Minecraft)} runs every client tick.
     */
    private static final @Nullable Consumer<Minecraft> PROBE = probe(System.getProperty("telretra.client.probe"));

    /**
     * Static members only; never instantiated.
     */
    private TelretraClient() {}

    /** Binds the named {@code tick(Minecraft)}, failing loudly on a missing class or method. */
    private static @Nullable Consumer<Minecraft> probe(@Nullable String className) {
        // Without the property there is no probe, and tick skips it.
        if (className == null) return null;
        try {
            // getMethod finds only a public method, and invoke(null, ...) needs it to be static,
            // so the probe class must declare public static tick(Minecraft).
            Method tick = Class.forName(className).getMethod("tick", Minecraft.class);
            return client -> {
                try {
                    tick.invoke(null, client);
                } catch (ReflectiveOperationException e) {
                    // InvocationTargetException is a ReflectiveOperationException, so an exception
                    // thrown by the probe itself also surfaces here, out of tick.
                    throw new IllegalStateException(e);
                }
            };
        } catch (ReflectiveOperationException e) {
            // This runs while PROBE is initialised, so a bad class name makes TelretraClient
            // itself fail to load.
            throw new IllegalStateException("telretra.client.probe " + className, e);
        }
    }

    /** Wires the client receivers; called once from the mod entrypoint. */
    public static void install(Supplier<@Nullable String> modContact) {
        // The supplier is called each time the about page is built, not read once here.
        contact = modContact;
        // The codex block opens the hub directly on the codex tab.
        CodexBlock.setClientOpener(() -> openHub(Minecraft.m_91087_(), HubTab.CODEX));
        // One receiver per payload type. Each receiver only forwards the payload fields to the
        // handler methods below.
        ClientNet.handle(
                Payloads.OpenEditor.TYPE,
                (payload, context) -> openEditor(
                        payload.terminal(),
                        payload.path(),
                        payload.files(),
                        payload.profile(),
                        payload.model(),
                        payload.miner(),
                        payload.miner() != -1));
        ClientNet.handle(Payloads.Diagnostics.TYPE, (payload, context) -> diagnostics(payload.markers()));
        ClientNet.handle(Payloads.MissionReport.TYPE, (payload, context) -> missionReport(payload.data()));
        ClientNet.handle(Payloads.BlackBox.TYPE, (payload, context) -> blackBox(payload.data()));
        ClientNet.handle(Payloads.ProgressSync.TYPE, (payload, context) -> progressSync(payload.data()));
        ClientNet.handle(Payloads.QuestSync.TYPE, (payload, context) -> questSync(payload.done(), payload.codex()));
        ClientNet.handle(Payloads.LibrarySync.TYPE, (payload, context) -> librarySync(payload.learned()));
        ClientNet.handle(Payloads.ConsoleText.TYPE, (payload, context) -> consoleText(payload.text(), payload.stderr()));
        ClientNet.handle(Payloads.OpenSkillTree.TYPE, (payload, context) -> openSkillTree());
        ClientNet.handle(Payloads.OpenBoard.TYPE, (payload, context) -> openBoard(payload.data()));
        ClientNet.handle(Payloads.FileChanged.TYPE, (payload, context) -> fileChanged(payload.terminal(), payload.path(), payload.text()));
        ClientNet.handle(Payloads.FileRemoved.TYPE, (payload, context) -> fileRemoved(payload.terminal(), payload.path()));
    }

    /** The hub key and every tab key, for the loader to register. */
    public static Collection<KeyMapping> keys() {
        // A new mutable list on each call; the hub key comes first.
        List<KeyMapping> keys = new ArrayList<>();
        keys.add(OPEN);
        keys.addAll(TAB_KEYS.values());
        return keys;
    }

    /** Whether the server accepts {@link Payloads.HubOpened}, i.e. runs Telretra. */
    static boolean telretraServer() {
        return ClientNet.canSend(Payloads.HubOpened.TYPE);
    }

    /** Asks the server for the mission board; it answers with a {@code Payloads.OpenBoard}. */
    private static void openBoardRequest() {
        ClientNet.send(new Payloads.OpenBoardRequest());
    }

    /** Asks the server to start a board mission. */
    private static void startMission(String missionId) {
        ClientNet.send(new Payloads.StartMission(missionId));
    }

    /** Reports a codex read to the server, when it accepts the payload. */
    private static void codexRead(String entry) {
        // Servers that do not accept the payload are never sent it, so codex reads are simply not
        // reported there.
        if (ClientNet.canSend(Payloads.CodexRead.TYPE)) ClientNet.send(new Payloads.CodexRead(entry));
    }

    /** Warms the library from the built-in pack on a background thread. */
    public static void joined() {
        // Warming the library from the pack runs on a background executor, so joining does not
        // wait for it.
        Util.m_183991_().execute(() -> BuiltinContent.pack().ifPresent(LibraryScreen::warm));
    }

    /** Drops all per-world client state. */
    public static void disconnected() {
        // Everything tied to the previous world is dropped: progress, quests, the library snapshot
        // and its synced flag, the held box and report, and console output.
        HubScreen.forget();
        ClientProgress.clear();
        ClientQuests.clear();
        library = Set.of();
        librarySynced = false;
        pendingBox = null;
        pendingReport = null;
        ConsolePanel.shared().clear();
    }

    private static void openEditor(
            BlockPos terminal,
            String path,
            Map<String, String> files,
            String profileId,
            String model,
            int miner,
            boolean linked) {
        Minecraft client = Minecraft.m_91087_();
        // Chosen from the miner's kits or from the model; see profileOf.
        LanguageProfile profile = profileOf(client, profileId, model, miner);
        EditorScreen editor = new EditorScreen(
                path,
                files,
                profile,
                ProgramCompiler.localeOf(Mc.language(client)),
                new WorkspaceCompletions(path, files, profile),
                new PacketActions(terminal),
                new MinerLink(
                        linked,
                        !model.isEmpty(),
                        () -> visualOf(client, miner),
                        () -> gaugeOf(client, miner),
                        () -> awaitingOf(client, miner),
                        () -> hardwareOf(client, miner)),
                client.f_91069_.toPath().resolve("config").resolve("telretra-editor.properties"),
                ClientProgress.current().startingLevel(),
                ClientProgress.current().blocksEnabled());
        // The palette is filled from the library known at this moment.
        editor.setLibrary(libraryRows(client));
        Mc.setScreen(client, editor);
        // Take over the held report and black box; each is used once.
        ReportData held = pendingReport;
        BlackBoxData box = pendingBox;
        pendingReport = null;
        pendingBox = null;
        // A held report is only shown in the editor of its own terminal.
        if (held != null && !terminal.equals(BlockPos.m_122022_(held.terminal()))) {
            box = null; // the held report belongs to another terminal, and so does its box
            held = null;
        }
        // The box is shown first and the report is held behind it, so the report opens once the
        // box is done.
        if (box != null) {
            editor.showBlackBox(box);
        }
        if (held != null) {
            ReportData report = held;
            editor.holdReport(() -> openReport(client, report));
        }
    }

    private static void diagnostics(List<Marker> markers) {
        if (Mc.screen(Minecraft.m_91087_()) instanceof EditorScreen editor) {
            editor.setDiagnostics(markers);
        }
    }

    private static void missionReport(ReportData data) {
        Minecraft client = Minecraft.m_91087_();
        Runnable open = () -> openReport(client, data);
        // The editor only holds the report while its black box is open; otherwise the report opens
        // at once.
        if (Mc.screen(client) instanceof EditorScreen editor) {
            // An open black box keeps the report until it is done.
            if (editor.blackBoxOpen()) {
                editor.holdReport(open);
            } else {
                open.run();
            }
        } else if (pendingBox != null && clientTick(client) - pendingBoxTick <= 1L) {
            // A black box arrived just before: hold the report for the editor.
            pendingReport = data;
        } else {
            // A stale box is dropped so it cannot pair with a later report.
            pendingBox = null;
            open.run();
        }
    }

    /** Shows a black box in the open editor, or holds it for the report expected next. */
    private static void blackBox(BlackBoxData data) {
        Minecraft client = Minecraft.m_91087_();
        if (Mc.screen(client) instanceof EditorScreen editor) {
            editor.showBlackBox(data);
        } else {
            // A new box replaces any held report, because a report is only paired with the box
            // that arrived just before it.
            pendingBox = data;
            pendingBoxTick = clientTick(client);
            pendingReport = null;
        }
    }

    /** Game time of the client level, or {@code -1} outside one. */
    private static long clientTick(Minecraft client) {
        ClientLevel level = Mc.level(client);
        // Callers compare this value against a stored tick, so -1 on both sides still counts as a
        // match.
        return level == null ? -1L : level.m_46467_();
    }

    private static void progressSync(ProgressSyncData data) {
        Minecraft client = Minecraft.m_91087_();
        // Progress is stored before the screen is rebuilt, so the new tree reads the new data.
        ClientProgress.set(data);
        // Refresh an open skill tree, keeping its branch and focused node.
        if (Mc.screen(client) instanceof SkillTreeScreen current) {
            Mc.setScreen(
                    client,
                    skillTree(
                            client,
                            current.branch(),
                            current.focusedNodeId().orElse(null)));
        }
    }

    /** Adopts the quest snapshot and toasts each quest reported as newly done. */
    private static void questSync(List<String> done, List<String> codex) {
        Minecraft client = Minecraft.m_91087_();
        // ClientQuests.set returns the ids that the snapshot reports as newly done.
        Set<String> fresh = ClientQuests.set(done, codex);
        if (!fresh.isEmpty()) {
            // The quest tree is walked so each toast gets the node's rendered title and icon.
            // Toasts appear in tree order.
            for (QuestListModel.Node node : QuestListModel.tree(quests(), ClientQuests.done(), render(client))) {
                if (fresh.contains(node.id().toString())) {
                    toast(client, TelretraToast.QUEST_KEY, node.title(), QuestsScreen.icon(node));
                }
            }
        }
        // An open quest screen is rebuilt to show the new state.
        if (Mc.screen(client) instanceof QuestsScreen) {
            // Only a quest screen that is already open is replaced; no other screen is touched.
            Mc.setScreen(client, quests(client));
        }
    }

    /** Adopts the learned library and toasts each snippet reported as newly learned. */
    private static void librarySync(List<String> learnedIds) {
        Minecraft client = Minecraft.m_91087_();
        // Set.copyOf merges duplicate ids and rejects null elements.
        Set<String> learned = Set.copyOf(learnedIds);
        // Fresh ids are found against the old library, so this must run before the library is
        // replaced.
        Set<String> fresh = ClientQuests.newlyDone(library, learned, librarySynced);
        library = learned;
        librarySynced = true;
        Function<MessageKey, String> render = render(client);
        // One scroll stack serves as the icon for every snippet toast of this sync.
        ItemStack scroll = CodeScrolls.ITEM.m_7968_();
        // Without a loaded pack no toasts are shown, but the library and the synced flag are still
        // updated.
        BuiltinContent.pack().stream()
                .flatMap(pack -> pack.snippets().values().stream())
                .filter(snippet -> fresh.contains(snippet.id().toString()))
                .forEach(snippet -> toast(client, TelretraToast.SNIPPET_KEY, render.apply(snippet.title()), scroll));
    }

    /** Appends program output to the shared console panel. */
    private static void consoleText(String text, boolean stderr) {
        ConsolePanel.shared().append(text, stderr);
    }

    private static void openSkillTree() {
        Minecraft client = Minecraft.m_91087_();
        Mc.setScreen(client, skillTree(client));
    }

    /** Opens the mission board from the server's data. */
    private static void openBoard(BoardData data) {
        Minecraft client = Minecraft.m_91087_();
        Mc.setScreen(client, new MissionBoardScreen(MissionBoardModel.of(data), TelretraClient::startMission, hub(client)));
    }

    /** Updates a file, if the open editor shows this terminal. */
    private static void fileChanged(BlockPos terminal, String path, String text) {
        // Changes for other terminals are ignored. So is every change when no editor is open.
        if (Mc.screen(Minecraft.m_91087_()) instanceof EditorScreen editor
                && editor.showsTerminal(terminal)) {
            editor.fileChanged(path, text);
        }
    }

    /** Removes a file, if the open editor shows this terminal. */
    private static void fileRemoved(BlockPos terminal, String path) {
        if (Mc.screen(Minecraft.m_91087_()) instanceof EditorScreen editor
                && editor.showsTerminal(terminal)) {
            editor.fileRemoved(path);
        }
    }

    private static Map<HubTab, KeyMapping> tabKeys() {
        Map<HubTab, KeyMapping> keys = new EnumMap<>(HubTab.class);
        for (HubTab tab : HubTab.values()) {
            keys.put(
                    tab,
                    TelretraKeys.mapping(
                            tab.keyName(), InputConstants.f_84822_.m_84873_()));
        }
        // EnumMap keeps enum order. When several tab keys are pressed in one tick, tick keeps the
        // last one in that order.
        return Collections.unmodifiableMap(keys);
    }

    /** Consumes key presses and opens the hub when no screen is open. */
    public static void tick(Minecraft client) {
        LanguageReporter.tick(client);
        if (PROBE != null) PROBE.accept(client);
        boolean pressed = false;
        while (OPEN.m_90859_()) pressed = true;
        @Nullable HubTab requested = null;
        for (Map.Entry<HubTab, KeyMapping> key : TAB_KEYS.entrySet()) {
            // Drained every tick, so no stale press fires later.
            while (key.getValue().m_90859_()) requested = key.getKey();
        }
        // The hub opens only when no screen is open and a player exists; presses at other times
        // are dropped.
        if ((pressed || requested != null) && Mc.screen(client) == null && Mc.player(client) != null) {
            openHub(client, requested);
        }
    }

    /**
     * Opens the hub at the requested tab, or at the one picked from the last tab and
     * the defaults. Without a Telretra server the player only gets a notice. The story tab
     * asks the server for the board instead of opening a screen here.
     */
    public static void openHub(Minecraft client, @Nullable HubTab requested) {
        if (!telretraServer()) {
            LocalPlayer player = Mc.player(client);
            if (player != null) {
                ClientHooks.actionBar(player, Texts.translatable(NO_SERVER_KEY));
            }
            return;
        }
        // Sent before any tab is chosen, including the story tab, which builds no screen here.
        ClientNet.send(new Payloads.HubOpened());
        List<HubTab> shown = HubTab.shown(ClientProgress.current().storyEnabled());
        boolean tutorialDone = QuestListModel.tutorialFinished(quests(), ClientQuests.done());
        Screen screen =
                switch (HubTab.pick(requested, HubScreen.last(), shown, tutorialDone)) {
                    case CODEX -> codexIndex(client);
                    case SKILLS -> skillTree(client);
                    case STATS -> stats(client);
                    case QUESTS -> quests(client);
                    case STORY -> {
                        openBoardRequest(); // the server answers with the board screen
                        yield null;
                    }
                };
        // The story case yields null, and the board screen then comes from the server's
        // Payloads.OpenBoard.
        if (screen != null) Mc.setScreen(client, screen);
    }

    /** Tab bar navigation and key matching shared by the hub screens. */
    private static Hub hub(Minecraft client) {
        // Each call builds a fresh Hub with the tabs allowed by current progress. A tab key
        // matched here reopens the hub through openHub.
        return new Hub(
                HubTab.shown(ClientProgress.current().storyEnabled()),
                tab -> openHub(client, tab),
                input -> TelretraKeys.matches(OPEN, input),
                input -> TAB_KEYS.entrySet().stream()
                        .filter(key -> TelretraKeys.matches(key.getValue(), input))
                        .map(Map.Entry::getKey)
                        .findFirst());
    }

    static SkillTreeScreen skillTree(Minecraft client) {
        return new SkillTreeScreen(skillTreeModel(client), hub(client));
    }

    /** The skill tree on a given branch and focused node, used to refresh an open tree. */
    private static SkillTreeScreen skillTree(Minecraft client, SkillTreeNode.Tree branch, @Nullable ContentId focus) {
        return new SkillTreeScreen(skillTreeModel(client), branch, focus, hub(client));
    }

    private static SkillTreeModel skillTreeModel(Minecraft client) {
        List<SkillTreeNode> nodes = BuiltinContent.pack()
                .map(pack -> List.copyOf(pack.skillNodes().values()))
                .orElse(List.of());
        Messages messages = BuiltinContent.messages(ProgramCompiler.localeOf(Mc.language(client)));
        // Missing messages render as the key's own string.
        return SkillTreeModel.of(nodes, ClientProgress.current(), key -> messages.format(key).orElse(key.toString()));
    }

    /** Closes an open editor and opens the report screen. */
    private static void openReport(Minecraft client, ReportData data) {
        if (Mc.screen(client) instanceof EditorScreen editor) {
            editor.m_7379_();
        }
        Mc.setScreen(client, report(client, data));
    }

    /**
     * The report screen for a mission: reset and hint act on its terminal, the board
     * button asks for the mission board, and a linked codex page opens with a way back.
     */
    public static ReportScreen report(Minecraft client, ReportData data) {
        EditorActions actions = new PacketActions(BlockPos.m_122022_(data.terminal()));
        // A missing or malformed codex id leaves the report without a codex button.
        ContentId codex = codexId(data.codex());
        return new ReportScreen(
                ReportModel.of(data),
                new ReportActions(
                        actions::reset,
                        actions::revealHint,
                        TelretraClient::openBoardRequest,
                        codex == null ? null : () -> Mc.setScreen(client, codex(client, codex, () -> Mc.setScreen(client, report(client, data))))));
    }

    /** The report's codex id, or none when it is missing or malformed. */
    private static @Nullable ContentId codexId(@Nullable String codex) {
        if (codex == null) return null;
        try {
            return ContentId.parse(codex);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The locale matching the game language. */
    static TelretraLocale locale(Minecraft client) {
        return ProgramCompiler.localeOf(Mc.language(client));
    }

    /** Renders message keys from the built-in messages, falling back to the key itself. */
    static Function<MessageKey, String> render(Minecraft client) {
        Messages messages = BuiltinContent.messages(locale(client));
        return key -> messages.format(key).orElse(key.toString());
    }

    private static CodexModel codexPage(Minecraft client, ContentId id) {
        TelretraLocale locale = locale(client);
        if (id.equals(CodexIndexModel.ABOUT_ID)) {
            // The contact supplier may return null; CodexModel.about receives that value as it is.
            return CodexModel.about(render(client), locale, contact.get());
        }
        Optional<ContentPack> loaded = BuiltinContent.pack();
        if (loaded.isPresent()) {
            ContentPack pack = loaded.get();
            CodexEntry entry = pack.codexEntries().get(id);
            if (entry != null) {
                // Only real codex entries are reported as read. The send goes through
                // client.execute, so it runs on the client thread whichever thread builds the
                // page.
                client.execute(() -> codexRead(id.toString()));
                return CodexModel.of(entry, pack, locale, render(client));
            }
            // Otherwise a text sheet under "codex.<path>", else the empty page below.
            String key = "codex." + id.path();
            // For example, an id with path loops looks for the sheet codex.loops. Paths that do
            // not form a valid key go straight to the empty page.
            if (MessageKey.isValid(key)) {
                Optional<CodexModel> sheet =
                        CodexModel.sheet(new MessageKey(key), pack.texts(id.namespace()), locale);
                if (sheet.isPresent()) return sheet.get();
            }
        }
        // Also the page when no pack is loaded.
        return CodexModel.empty(Texts.translatable("ui.telretra.codex.title").getString(), locale);
    }

    /** Resolves codex links to pages. */
    static Function<ContentId, Optional<CodexModel>> follow(Minecraft client) {
        // Every id yields a page, so a link is never unresolved; unknown ids get the empty page.
        return id -> Optional.of(codexPage(client, id));
    }

    /** One codex page, with link following and a way back. */
    public static Screen codex(Minecraft client, ContentId id, Runnable back) {
        return new CodexScreen(codexPage(client, id), back, follow(client), Util.m_183991_());
    }

    static CodexIndexScreen codexIndex(Minecraft client) {
        List<CodexIndexModel.Row> rows = BuiltinContent.pack()
                .map(pack -> CodexIndexModel.of(pack.codexEntries().values(), pack.missions().values(), TelretraClient::codexView, render(client)))
                .orElse(List.of());
        return new CodexIndexScreen(
                rows,
                follow(client),
                Util.m_183991_(),
                hub(client),
                () -> Mc.setScreen(client, library(client)));
    }

    private static LibraryScreen library(Minecraft client) {
        // The library snapshot is taken when the screen is built; later syncs do not change an
        // open screen.
        Set<String> learned = library;
        return new LibraryScreen(
                BuiltinContent.pack()
                        .map(pack -> LibraryScreen.entries(pack, learned, render(client)))
                        .orElse(List.of()),
                () -> Mc.setScreen(client, codexIndex(client)),
                hub(client));
    }

    /** The editor's palette: known library entries that carry code. */
    private static List<PaletteRow> libraryRows(Minecraft client) {
        Set<String> learned = library;
        return BuiltinContent.pack()
                .map(pack -> LibraryScreen.entries(pack, learned, render(client)))
                .orElse(List.of())
                .stream()
                .filter(entry -> entry.known() && !entry.code().isEmpty())
                .map(entry -> new PaletteRow(entry.title(), entry.text(), entry.code()))
                .toList();
    }

    private static StatsScreen stats(Minecraft client) {
        Optional<ContentPack> pack = BuiltinContent.pack();
        return new StatsScreen(
                StatsModel.of(
                        ClientProgress.current(),
                        pack.map(content -> content.missions().values())
                                .orElse(List.of()),
                        pack.map(content -> content.codexEntries().values())
                                .orElse(List.of()),
                        pack.map(content -> content.skillNodes().values())
                                .orElse(List.of()),
                        TelretraClient::codexView,
                        QuestListModel.doneCount(quests(), ClientQuests.done()),
                        quests().size()),
                hub(client));
    }

    /** The quest screen; its extra button opens the mod's advancement tab. */
    private static QuestsScreen quests(Minecraft client) {
        return new QuestsScreen(
                QuestListModel.tree(quests(), ClientQuests.done(), render(client)), hub(client), () -> {
                    ClientPacketListener connection = client.m_91403_();
                    // Without a connection the advancement button does nothing.
                    if (connection == null) return;
                    ClientAdvancements advancements = connection.m_105145_();
                    AdvancementTab.open(client, advancements, TelretraMod.id("root"));
                });
    }

    /** Every built-in quest, or none when no pack is loaded. */
    static java.util.Collection<Quest> quests() {
        // A live view of the pack's quests, or an empty list when no pack is loaded.
        return BuiltinContent.pack().map(pack -> pack.quests().values()).orElse(List.of());
    }

    private static void toast(Minecraft client, String key, String text, ItemStack icon) {
        ToastWindow.show(client, new TelretraToast(Texts.translatable(key), Texts.literal(text), icon));
    }

    /** Whether the player may view a codex reference. */
    private static boolean codexView(String reference) {
        // Both progress and the quest codex unlocks take part in the decision.
        return ClientProgress.current().codex(reference, ClientQuests.codex());
    }

    /** The editor profile: from the miner's kits when no model is given, else from the model. */
    private static LanguageProfile profileOf(Minecraft client, String profileId, String model, int miner) {
        LanguageProfile base = EditorProfiles.byId(profileId);
        ClientLevel level = Mc.level(client);
        // Kits are used only when the model is empty and the id resolves to a MinerEntity in the
        // current level. Otherwise forModel is used, even with an empty model.
        return model.isEmpty()
                        && level != null
                        && level.m_6815_(miner) instanceof MinerEntity bot
                ? EditorProfiles.forKits(base, bot.kits())
                : EditorProfiles.forModel(base, model);
    }

    /** The linked miner's visual state, or idle when it isn't loaded. */
    private static VisualState visualOf(Minecraft client, int id) {
        ClientLevel level = Mc.level(client);
        // The editor calls these suppliers repeatedly, so each one must tolerate a missing level
        // or an unloaded miner.
        return level != null && level.m_6815_(id) instanceof MinerEntity miner ? miner.visual() : VisualState.IDLE;
    }

    /** The linked miner's gauge, or 0 when it isn't loaded. */
    private static int gaugeOf(Minecraft client, int id) {
        ClientLevel level = Mc.level(client);
        return level != null && level.m_6815_(id) instanceof MinerEntity miner ? miner.gauge() : 0;
    }

    /**
     * The linked miner's hardware tiers, or 0 when it isn't loaded.
     */
    private static int hardwareOf(Minecraft client, int id) {
        ClientLevel level = Mc.level(client);
        return level != null && level.m_6815_(id) instanceof MinerEntity miner ? miner.hardwareTiers() : 0;
    }

    /** Whether the linked miner waits for input. */
    private static boolean awaitingOf(Minecraft client, int id) {
        ClientLevel level = Mc.level(client);
        // False when no miner is loaded.
        return level != null && level.m_6815_(id) instanceof MinerEntity miner && miner.awaitingInput();
    }
}
