/*
 * Routes requests that arrive from a player's client to terminals, miners, mission sessions and
 * the progress stores, and funnels every clientbound reply through the replaceable static
 * `sender`. Most terminal handlers pass the same gates: `reachableTerminal` and `accessible` check
 * reach and ownership. `session` then finds the player's own mission session for that terminal,
 * and `linked` or `controllable` picks the miner, which is the session's miner inside a mission
 * and otherwise the miner bound to the terminal. Refusals go back as translated chat lines rather
 * than exceptions. The only mutable shared state is `sender`, `units` and the `HUB_LOGGED` set.
 */
package telretra.common.net;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.common.arena.TelretraArena;
import telretra.common.automaton.ExecutionUnitFactory;
import telretra.common.automaton.LevelAutomata;
import telretra.common.automaton.LevelPlayerSession;
import telretra.common.automaton.MinerEntity;
import telretra.common.config.TelretraConfig;
import telretra.common.content.LoadedContent;
import telretra.common.debug.BlackBoxData;
import telretra.common.debug.DebugOp;
import telretra.common.i18n.ComponentMessages;
import telretra.common.mirror.MirrorSync;
import telretra.common.mission.MissionSession;
import telretra.common.mission.MissionSessions;
import telretra.common.playtest.PlaytestLog;
import telretra.common.progression.BoardData;
import telretra.common.progression.ProgressStore;
import telretra.common.progression.ProgressSyncData;
import telretra.common.progression.TelretraAdvancements;
import telretra.common.quest.QuestState;
import telretra.common.terminal.EditorProfiles;
import telretra.common.terminal.FileOperations;
import telretra.common.terminal.Markers;
import telretra.common.terminal.ProgramCompiler;
import telretra.common.terminal.ProgramDisk;
import telretra.common.terminal.TerminalBlockEntity;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.compat.world.Levels;
import telretra.content.ContentId;
import telretra.content.compile.ProgramCompilation;
import telretra.content.model.Mission;
import telretra.content.progression.PlayerProgress;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.profile.Profiles;

/** Server-side handling for every Telretra serverbound payload. */
public final class ServerNet {
    /**
     * Translation keys for chat refusals and status lines. NOT_YOURS is used when another player's
     * mission owns the terminal, and NOT_OWNER when the linked miner refuses control. LOCKED is
     * used when the mission order says a mission is unavailable, and DATA_UNREADABLE when the
     * terminal project is kept raw.
     */
    public static final String NO_MINER_KEY = "ui.telretra.terminal.no_miner";
    public static final String NO_MISSION_KEY = "ui.telretra.terminal.no_mission";
    public static final String COMPILED_KEY = "ui.telretra.terminal.compiled";
    public static final String STARTED_KEY = "ui.telretra.terminal.started";
    public static final String STOPPED_KEY = "ui.telretra.terminal.stopped";
    public static final String NOT_YOURS_KEY = "ui.telretra.terminal.not_yours";
    public static final String NOT_OWNER_KEY = "ui.telretra.terminal.not_owner";
    public static final String NO_BOX_KEY = "ui.telretra.terminal.no_box";
    public static final String LOCKED_KEY = "ui.telretra.board.locked";
    public static final String FILE_REFUSED_KEY = "ui.telretra.terminal.file_refused";
    public static final String DATA_UNREADABLE_KEY = "ui.telretra.terminal.data_unreadable";

    /** Players whose hub opening has already been logged. */
    private static final Set<UUID> HUB_LOGGED = ConcurrentHashMap.newKeySet();

    /**
     * The transport seam. Until one is installed, sends are logged and dropped.
     */
    @FunctionalInterface
    public interface Sender {
        /**
         * Receives the type that `Payloads.of` resolved together with the untyped payload, so an
         * implementation can call `PayloadType.encodeAny` without knowing the record class.
         */
        void send(ServerPlayer player, PayloadType<?> type, Object payload);
    }

    /**
     * Every call to `send` goes through this field, so each payload sent before `setSender`
     * produces one warning and reaches no client.
     */
    private static Sender sender = (player, type, payload) ->
            TelretraMod.LOGGER.warn("No packet sender installed; {} to {} dropped", type.id(), player);

    /**
     * Default execution backend, read by `saveAndCompile`; `compile` still prefers a mission
     * session's own units over whatever factory it is given.
     */
    private static ExecutionUnitFactory units = ExecutionUnitFactory.vm();

    /**
     * Holds only static state and is never instantiated.
     */
    private ServerNet() {}

    /**
     * Takes effect for every later `send`, including sends from handlers already in progress on
     * later calls.
     */
    public static void setSender(Sender newSender) {
        sender = newSender;
    }
    /**
     * Only `saveAndCompile` in this class reads the field; `control` and `compile` run on the
     * factory their caller passes.
     */
    public static void setUnits(ExecutionUnitFactory newUnits) {
        units = newUnits;
    }
    public static ExecutionUnitFactory units() {
        return units;
    }

    /**
     * Every clientbound payload funnels here: the {@link Payloads} registry maps the
     * record to its {@link PayloadType}.
     */
    public static void send(ServerPlayer player, Object payload) {
        // The payload object is passed through unchanged alongside its type, so the registry
        // lookup is the only per-send work done here.
        sender.send(player, Payloads.of(payload), payload);
    }

    // ---- runtime signal handlers -------------------------------------------

    /** Resolve the terminal at {@code pos} under the reach + ownership fences, then {@code action}. */
    public static void onTerminal(ServerPlayer player, BlockPos pos, Consumer<TerminalBlockEntity> action) {
        // A null result means the position is unloaded or holds no terminal, or the player neither
        // reaches it nor passes the ownership checks; `action` is then skipped, and any ownership
        // refusal has already been told to the player.
        TerminalBlockEntity terminal = reachableTerminal(player, pos);
        if (terminal != null) {
            action.accept(terminal);
        }
    }

    /** Queue one console line into the player's session input. */
    public static void offerLine(ServerPlayer player, String line) {
        // Keyed by the same player UUID that `HUB_LOGGED` and the ownership checks use; no
        // terminal or reach check is made for console input.
        LevelPlayerSession.offer(player.m_20148_(), line);
    }

    /** Record whether the player's editor is open. */
    public static void editorState(ServerPlayer player, boolean open) {
        LevelPlayerSession.setEditorOpen(player.m_20148_(), open);
    }

    /** Back up {@code path} through the server's mirror sync, when there is one. */
    public static void mirrorBackup(ServerPlayer player, TerminalBlockEntity terminal, String path) {
        // `Levels.of(player).m_7654_()` is the handle used throughout this class to reach
        // server-wide registries; when no mirror sync is present the backup is silently skipped.
        MirrorSync.of(Levels.of(player).m_7654_()).ifPresent(sync -> sync.backup(terminal, path));
    }

    /** Save then compile (and optionally run). */
    public static void saveAndCompile(ServerPlayer player, TerminalBlockEntity terminal,
            String path, String text, boolean run) {
        // `save` already tells the player why a write was refused, so a failed save simply skips
        // compiling.
        if (save(player, terminal, path, text)) {
            // Always compiles the `main.c` entry point, whatever file was just saved, on the
            // static `units` unless a mission session overrides it inside `compile`.
            compile(player, terminal, "main.c", run, units);
        }
    }

    /** Forward a debug operation to the controllable miner and log it. */
    public static void debugControl(ServerPlayer player, TerminalBlockEntity terminal,
            DebugOp op, String path, int line) {
        // A session is found only when the player's own mission session owns this terminal;
        // otherwise the terminal's bound miner is used.
        MissionSession session = session(player, terminal).orElse(null);
        // `controllable` already tells NO_MINER or NOT_OWNER, so a refused request is neither
        // forwarded nor logged.
        MinerEntity miner = controllable(player, terminal, session);
        if (miner != null) {
            miner.debugControl(op, path, line);
            // The log entry carries the level tick and the mission id, or null outside a mission.
            PlaytestLog.global().debug(LevelAutomata.tickOf(Levels.of(player)), player.m_20148_(),
                    session == null ? null : session.mission().id(), op);
        }
    }

    /** Send one miner's black-box snapshot to the player's client. */
    public static void sendBlackBox(ServerPlayer player, BlackBoxData box) {
        send(player, new Payloads.BlackBox(box));
    }

    /** Stream console text to one player in chunks of at most 32767 chars, never splitting a surrogate pair. */
    public static void sendConsole(ServerPlayer player, String text, boolean stderr) {
        // Example with MAX_CHARS 32767 and a 40000-char text: the first chunk is [0, 32767), and
        // the second is [32767, 40000). If char 32766 is a high surrogate, the first chunk becomes
        // [0, 32766) and the second starts at 32766. An empty text sends nothing.
        int start = 0;
        while (start < text.length()) {
            int end = Math.min(text.length(), start + Payloads.ConsoleText.MAX_CHARS);
            // The `end < text.length()` test keeps the final chunk whole, since a trailing lone
            // high surrogate there cannot be split any further.
            if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) end--;
            send(player,
                    new Payloads.ConsoleText(text.substring(start, end), stderr));
            start = end;
        }
    }

    /** Sync the player's progress (+ the story gate) to their client. */
    public static void sendProgress(ServerPlayer player, PlayerProgress progress) {
        // The story and blocks flags are read from the config at send time, so a config change
        // reaches the client only with the next progress sync.
        send(player, new Payloads.ProgressSync(ProgressSyncData.of(
                LoadedContent.of(Levels.of(player).m_7654_()).missionOrder(), progress,
                TelretraConfig.current().storyEnabled(), TelretraConfig.current().blocksEnabled())));
    }

    /** Sync quest progress to the client. */
    public static void sendQuests(ServerPlayer player, QuestState state) {
        // `List.copyOf` snapshots both collections, so the payload does not change if the quest
        // state is updated after sending.
        send(player, new Payloads.QuestSync(List.copyOf(state.done()), List.copyOf(state.codex())));
    }
    public static void sendLibrarySync(ServerPlayer player, List<String> learned) {
        send(player, new Payloads.LibrarySync(learned));
    }

    /** Build the mission board for {@code player}. */
    public static BoardData board(ServerPlayer player) {
        // Board labels are translated in the player's own locale, with no message arguments.
        ComponentMessages messages = ComponentMessages.forPlayer(player);
        return BoardData.of(
                LoadedContent.of(Levels.of(player).m_7654_()).missionOrder(),
                ProgressStore.global().get(player),
                key -> messages.text(key, Map.of()));
    }

    /** Open the rig skill tree on the client. */
    public static void openSkillTree(ServerPlayer player) {
        send(player, new Payloads.OpenSkillTree());
    }

    /** Open the mission board for {@code player}, or refuse with a chat line. */
    public static Optional<BoardData> openBoard(ServerPlayer player) {
        // With the story disabled, no board is built or sent and the caller gets an empty result.
        if (!TelretraConfig.current().storyEnabled()) {
            Compat.tell(player, Texts.translatable("ui.telretra.mission.story_disabled"));
            return Optional.empty();
        }
        // The same board is sent to the client and returned to the caller.
        BoardData board = board(player);
        send(player, new Payloads.OpenBoard(board));
        return Optional.of(board);
    }

    /** Log the hub opening once per player until forgotten; true when it was logged. */
    public static boolean hubOpened(ServerPlayer player) {
        // `Set.add` returns false when the UUID is already present, so even concurrent calls log
        // at most once per player until `forgetHub` runs.
        if (!HUB_LOGGED.add(player.m_20148_())) {
            return false;
        }
        PlaytestLog.global().hubOpened(LevelAutomata.tickOf(Levels.of(player)), player.m_20148_());
        return true;
    }

    public static void forgetHub(UUID player) {
        // Removing the UUID lets the next `hubOpened` for that player log again.
        HUB_LOGGED.remove(player);
    }

    /** Start a mission for {@code player}, or refuse with a chat line. */
    public static Optional<MissionSession> startMission(ServerPlayer player, String missionId) {
        // Without an arena level no mission can start, and the player gets the no_arena chat line.
        Optional<ServerLevel> arena = TelretraArena.level(Levels.of(player).m_7654_());
        if (arena.isEmpty()) {
            Compat.tell(player, Texts.translatable("ui.telretra.mission.no_arena"));
            return Optional.empty();
        }
        return startMission(player, missionId, arena.get());
    }

    /** Start a mission in {@code level} through the same availability gate as the board. */
    public static Optional<MissionSession> startMission(ServerPlayer player, String missionId,
            ServerLevel level) {
        // When `player.m_6084_()` is false the request is dropped without any chat line.
        if (!player.m_6084_()) return Optional.empty();
        ContentId id;
        // A malformed id and an id with no loaded mission give the same unknown-mission line.
        try { id = ContentId.parse(missionId); }
        catch (IllegalArgumentException e) {
            Compat.tell(player, Texts.translatable("ui.telretra.mission.unknown", missionId));
            return Optional.empty();
        }
        LoadedContent content = LoadedContent.of(Levels.of(player).m_7654_());
        Optional<Mission> mission = content.mission(id);
        if (mission.isEmpty()) {
            Compat.tell(player, Texts.translatable("ui.telretra.mission.unknown", missionId));
            return Optional.empty();
        }
        // Uses the same mission order and stored progress as `board`, so a mission hidden as
        // locked on the board cannot be started here either.
        if (!content.missionOrder().available(
                ProgressStore.global().get(player), mission.get())) {
            Compat.tell(player, Texts.translatable(LOCKED_KEY));
            return Optional.empty();
        }
        MissionSessions sessions = MissionSessions.of(Levels.of(player).m_7654_());
        // Only a FINISHED session is ended here before the new start; any other existing session
        // is left for `sessions.start` to deal with.
        if (sessions.of(player).filter(s -> s.state() == MissionSession.State.FINISHED).isPresent()) {
            sessions.end(player.m_20148_(), true);
        }
        return sessions.start(player, id, level);
    }

    /** Reveal the hint of the player's session when it owns {@code terminal}. */
    public static void revealHint(ServerPlayer player, BlockPos terminal) {
        // The hint is revealed only when the session owns that position in the session's own
        // level; otherwise nothing happens and no line is sent.
        MissionSessions.of(Levels.of(player).m_7654_()).of(player)
                .filter(session -> session.owns(session.level(), terminal))
                .ifPresent(MissionSession::revealHint);
    }

    // ---- editor signal handlers -------------------------------------------

    /** Write {@code text} to {@code path} in the terminal project, or refuse with a chat line. */
    public static boolean save(ServerPlayer player, TerminalBlockEntity terminal,
            String path, String text) {
        // While the project is kept raw, every write is refused before any file check.
        if (terminal.projectKeptRaw()) {
            Compat.tell(player, Texts.translatable(DATA_UNREADABLE_KEY));
            return false;
        }
        // Checks the path and the text length against the existing file names and the current
        // config; the refusal's key and arguments are forwarded unchanged to chat.
        Optional<FileOperations.Refusal> refused = FileOperations.refuseWrite(
                terminal.files().keySet(), path, text.length(), TelretraConfig.current());
        if (refused.isPresent()) {
            Compat.tell(player, Texts.translatable(refused.get().key(), refused.get().arguments().toArray()));
            return false;
        }
        // A false result from `terminal.write` comes back without a chat line.
        return terminal.write(path, text);
    }

    /**
     * Apply one file creation, rename or deletion. Successful changes are echoed back
     * to the player, carrying only the affected entries instead of the whole project tree.
     */
    public static void fileOperation(ServerPlayer player, TerminalBlockEntity terminal,
            Payloads.FileOperation.Op op, String path, String to) {
        // Captured first, so every echoed payload names this terminal's position.
        BlockPos pos = terminal.m_58899_();
        if (terminal.projectKeptRaw()) {
            Compat.tell(player, Texts.translatable(DATA_UNREADABLE_KEY));
            return;
        }
        // CREATE is checked against the existing names here and then applied through `save`, so a
        // new file passes both the create and the write checks and starts empty.
        if (op == Payloads.FileOperation.Op.CREATE
                && FileOperations.refuseCreate(terminal.files().keySet(), path).isPresent()) {
            Compat.tell(player, Texts.translatable(FILE_REFUSED_KEY, path));
            return;
        }
        boolean applied = switch (op) {
            case CREATE -> save(player, terminal, path, "");
            case RENAME -> terminal.rename(path, to);
            case DELETE -> terminal.delete(path);
        };
        // For CREATE no second line is sent, since `save` reports its own refusals.
        if (!applied) {
            if (op != Payloads.FileOperation.Op.CREATE) {
                Compat.tell(player, Texts.translatable(FILE_REFUSED_KEY, path));
            }
            return;
        }
        // A rename is echoed as a removal of the old path plus a change at the new path. The new
        // path's text is read after the rename, so the client gets the moved content.
        switch (op) {
            case CREATE -> send(player, new Payloads.FileChanged(pos, path, ""));
            case RENAME -> {
                send(player, new Payloads.FileRemoved(pos, path));
                send(player, new Payloads.FileChanged(pos, to, terminal.text(to)));
            }
            case DELETE -> send(player, new Payloads.FileRemoved(pos, path));
        }
    }

    /** Drive the terminal's miner: run (compiling first when no miner is running), stop, pause, step, or reset the mission. */
    public static void control(ServerPlayer player, TerminalBlockEntity terminal,
            Payloads.RunControl.Command command, ExecutionUnitFactory runOn) {
        MissionSession session = session(player, terminal).orElse(null);
        switch (command) {
            case RUN -> {
                // RUN compiles and starts when there is no miner or the miner has finished; with
                // no miner, `compile` tells NO_MINER through `controllable`. A live miner is only
                // resumed when it is paused and controllable; a running, unpaused miner is left
                // alone.
                MinerEntity miner = linked(player, terminal, session);
                if (miner == null || miner.data().state().isTerminal()) {
                    compile(player, terminal, "main.c", true, runOn);
                } else {
                    if (miner.paused() && controllable(player, terminal, session) != null) miner.resume();
                }
            }
            case STOP -> stop(player, terminal);
            case PAUSE, STEP -> {
                // PAUSE and STEP share the ownership gate, and only the final call differs.
                MinerEntity miner = controllable(player, terminal, session);
                if (miner != null) {
                    if (command == Payloads.RunControl.Command.PAUSE) miner.pause();
                    else miner.requestStep();
                }
            }
            case RESET -> {
                // RESET works only inside a mission the player owns for this terminal.
                if (session == null) Compat.tell(player, Texts.translatable(NO_MISSION_KEY));
                else session.reset();
            }
        }
    }

    /** Open the full editor window on {@code path}. */
    public static boolean openEditor(ServerPlayer player, TerminalBlockEntity terminal, String path) {
        // An empty result means `editorFor` has refused; nothing is sent in that case.
        Optional<Payloads.OpenEditor> editor = editorFor(player, terminal, path);
        editor.ifPresent(payload -> send(player, payload));
        return editor.isPresent();
    }

    /** Open the editor for a miner, through its terminal when it has one. */
    public static boolean openEditor(ServerPlayer player, MinerEntity miner) {
        Optional<Payloads.OpenEditor> editor = editorFor(player, miner);
        editor.ifPresent(payload -> send(player, payload));
        return editor.isPresent();
    }

    /**
     * The miner's program is adopted into the terminal before the payload reads
     * `terminal.files()`, so the editor opens on the adopted files. Outside a mission the model id
     * is empty, and NO_MINER stands in when no miner is linked.
     */
    public static Optional<Payloads.OpenEditor> editorFor(ServerPlayer player,
            TerminalBlockEntity terminal, String path) {
        if (!accessible(player, terminal)) return Optional.empty();
        MissionSession session = session(player, terminal).orElse(null);
        MinerEntity miner = linked(player, terminal, session);
        if (miner != null) ProgramDisk.adopt(player, terminal, miner);
        return Optional.of(new Payloads.OpenEditor(terminal.m_58899_(), path, terminal.files(),
                terminal.profile(), session == null ? "" : session.modelId(),
                miner == null ? Payloads.OpenEditor.NO_MINER : miner.entityId()));
    }

    /**
     * A miner with a terminal goes through the terminal path and its checks. Otherwise, after a
     * control check, the editor opens on the miner's own project under the SANDBOX profile, keyed
     * by the miner's block position.
     */
    public static Optional<Payloads.OpenEditor> editorFor(ServerPlayer player, MinerEntity miner) {
        Optional<TerminalBlockEntity> terminal = TerminalBlockEntity.forMiner(
                Levels.of(player), miner, player.m_20148_());
        if (terminal.isPresent()) {
            return editorFor(player, terminal.get(), "main.c");
        }
        if (!miner.canControl(player.m_20148_())) {
            Compat.tell(player, Texts.translatable(NOT_OWNER_KEY));
            return Optional.empty();
        }
        return Optional.of(new Payloads.OpenEditor(miner.blockPos(), "main.c",
                miner.data().project().files(), Profiles.SANDBOX.id(), "", miner.entityId()));
    }

    /**
     * Two gates: the terminal must not belong to another player's mission, and a linked miner must
     * accept this player's control. Each refusal tells the player why.
     */
    private static boolean accessible(ServerPlayer player, TerminalBlockEntity terminal) {
        if (foreign(player, terminal)) return false;
        MinerEntity miner = linked(player, terminal, session(player, terminal).orElse(null));
        if (miner != null && !miner.canControl(player.m_20148_())) {
            Compat.tell(player, Texts.translatable(NOT_OWNER_KEY));
            return false;
        }
        return true;
    }

    /**
     * Only the player's own session counts, and only when it owns this terminal.
     */
    private static Optional<MissionSession> session(ServerPlayer player, TerminalBlockEntity terminal) {
        return MissionSessions.of(Levels.of(player).m_7654_()).of(player)
                .filter(session -> session.owns(terminal));
    }

    /**
     * Inside a mission the session's miner is used, and the terminal's binding is not consulted;
     * outside one, the miner bound to the terminal for this player is used.
     */
    private static @Nullable MinerEntity linked(ServerPlayer player, TerminalBlockEntity terminal,
            @Nullable MissionSession session) {
        return session == null ? terminal.boundMiner(Levels.of(player), player.m_20148_()).orElse(null)
                : session.miner().orElse(null);
    }

    /**
     * Returns null after telling NO_MINER or NOT_OWNER, so callers can skip silently on null.
     */
    private static @Nullable MinerEntity controllable(ServerPlayer player, TerminalBlockEntity terminal,
            @Nullable MissionSession session) {
        MinerEntity miner = linked(player, terminal, session);
        if (miner == null) { Compat.tell(player, Texts.translatable(NO_MINER_KEY)); return null; }
        if (!miner.canControl(player.m_20148_())) {
            Compat.tell(player, Texts.translatable(NOT_OWNER_KEY));
            return null;
        }
        return miner;
    }

    /**
     * A terminal owned by no session is never foreign; only ownership by a different player's
     * session refuses.
     */
    private static boolean foreign(ServerPlayer player, TerminalBlockEntity terminal) {
        boolean foreign = MissionSessions.of(Levels.of(player).m_7654_()).ownerOf(terminal)
                .filter(session -> !session.owner().equals(player.m_20148_())).isPresent();
        if (foreign) Compat.tell(player, Texts.translatable(ServerNet.NOT_YOURS_KEY));
        return foreign;
    }

    /**
     * Markers are built for `focusedPath` only, while the success flag covers the whole
     * compilation.
     */
    public static Payloads.Diagnostics diagnostics(ProgramCompilation.Report report, String focusedPath) {
        return new Payloads.Diagnostics(report.success(), Markers.of(report, focusedPath));
    }

    /** Compile {@code main} on {@code player}'s request, then (optionally) run it. */
    public static ProgramCompilation.Report compile(ServerPlayer player, TerminalBlockEntity terminal,
            String main, boolean run, ExecutionUnitFactory runOn) {
        // A raw project yields a failed report with no entries, and no diagnostics payload is
        // sent.
        if (terminal.projectKeptRaw()) {
            Compat.tell(player, Texts.translatable(DATA_UNREADABLE_KEY));
            return new ProgramCompilation.Report(false, List.of());
        }
        MissionSession session = session(player, terminal).orElse(null);
        LanguageProfile base = EditorProfiles.byId(terminal.profile());
        // Profile: the mission's model inside a mission, otherwise the bound miner's kits,
        // otherwise the terminal's own profile.
        MinerEntity bound = session == null ? linked(player, terminal, null) : null;
        // Example: inside a mission the base profile is narrowed by the session model. Outside
        // one, with a bound miner, it is narrowed by the miner's kits, and with neither the
        // terminal profile is used unchanged.
        LanguageProfile profile = session != null ? EditorProfiles.forModel(base, session.modelId())
                : bound != null ? EditorProfiles.forKits(base, bound.kits()) : base;
        ProgramCompilation.Report report = ProgramCompiler.compile(
                terminal.files(), main, ComponentMessages.locale(player), profile);
        // Rendered messages go to chat, while structured markers go to the client via the
        // diagnostics payload.
        for (String rendered : report.rendered()) {
            Compat.tell(player, Texts.literal(rendered));
        }
        send(player, diagnostics(report, main));
        // The compiled line appears only for a clean compile with no entries at all, so a
        // successful compile that still has entries stays quiet.
        if (report.success() && report.entries().isEmpty()) {
            Compat.tell(player, Texts.translatable(COMPILED_KEY));
        }
        // Fire the compile advancement and let the mission, if any, react to the result.
        TelretraAdvancements.fire(player, report.success() ? "compiled" : "compile_error", 1);
        // The session sees every report, failed ones included, before any run is attempted.
        if (session != null) session.onCompiled(report);
        if (run && report.success()) {
            // `beforeRun` is called before the ownership check, so it runs even when
            // `controllable` then refuses.
            if (session != null) session.beforeRun();
            MinerEntity miner = controllable(player, terminal, session);
            // A mission's own units override `runOn`; a false result from `start` skips the
            // started line and both run hooks.
            if (miner != null && miner.start(terminal.files(), player.m_20148_(),
                    session == null ? runOn : session.units())) {
                Compat.tell(player, Texts.translatable(STARTED_KEY));
                // The advancement check is given the current `main.c` text, or an empty string
                // when there is none.
                TelretraAdvancements.started(player, terminal.files().getOrDefault("main.c", ""));
                if (session != null) session.onRunStarted();
            }
        }
        return report;
    }

    /** Stop the terminal's miner and notify the mission, if any. */
    public static void stop(ServerPlayer player, TerminalBlockEntity terminal) {
        MissionSession session = session(player, terminal).orElse(null);
        MinerEntity miner = controllable(player, terminal, session);
        // A missing, foreign or already finished miner ends the call, and only the first two cases
        // send a chat line.
        if (miner == null || miner.data().state().isTerminal()) return;
        // Outside a mission the stopped line is told before stopping; inside one the miner stops
        // and the session is notified first.
        if (session == null) {
            Compat.tell(player, Texts.translatable(STOPPED_KEY));
            miner.stop();
            return;
        }
        miner.stop();
        session.onStopped();
        Compat.tell(player, Texts.translatable(STOPPED_KEY));
    }

    /** Resolve a terminal by position, but only for players allowed to act on it. */
    public static @Nullable TerminalBlockEntity reachableTerminal(ServerPlayer player, BlockPos pos) {
        // The first condition guards the block-entity lookup; failing either condition gives null
        // without a chat line.
        if (!Levels.of(player).m_46749_(pos)
                || !(Levels.of(player).m_7702_(pos) instanceof TerminalBlockEntity terminal)) {
            return null;
        }
        // A player out of reach of the block may still act through the linked miner, when that
        // miner reaches the player within the same 1.0 margin.
        if (!Compat.reachesBlock(player, pos, 1.0D)) {
            MinerEntity miner = linked(player, terminal, session(player, terminal).orElse(null));
            if (miner == null || !miner.reaches(player, 1.0D)) return null;
        }
        // Ownership is checked last, so its refusal lines are sent only for terminals the player
        // could otherwise reach.
        return accessible(player, terminal) ? terminal : null;
    }
}
