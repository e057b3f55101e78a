/*
 * Runs a text command interface for coding missions, with one session state per caller id. A
 * command line is parsed in execute, dispatched to one handler, and every reply is collected as
 * localized LiteMessage lines rather than printed. Programs are compiled or loaded on a separate
 * large-stack thread under a language profile chosen from the active mission and its first bot.
 * They then run in one of three ways: a mission test, a bounded sandbox loop on a grid world, or a
 * world deployment that the adapter advances one tick at a time through tick. All public methods
 * synchronize on this instance, so the per-source map and each source's state are only touched
 * under that lock.
 */
package telretra.content.lite;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.content.exec.ProgramLoader;
import telretra.content.i18n.DiagnosticMessages;
import telretra.content.model.AutomatonDefinition;
import telretra.content.model.CodexEntry;
import telretra.content.model.ContentReference;
import telretra.content.model.Mission;
import telretra.content.model.Quest;
import telretra.content.objective.MissionReport;
import telretra.content.pack.ContentPack;
import telretra.content.pack.ProfileConverter;
import telretra.content.progression.HintPolicy;
import telretra.content.progression.PlayerProgress;
import telretra.content.progression.ProgressionService;
import telretra.content.runtime.Automaton;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.TickReport;
import telretra.content.runtime.TickScheduler;
import telretra.content.sim.GridWorld;
import telretra.content.sim.HeadlessArena;
import telretra.content.sim.InMemoryNetworkChannel;
import telretra.content.sim.MissionTester;
import telretra.content.world.BlockPos;
import telretra.content.world.Direction;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;
import telretra.content.world.Region;
import telretra.content.world.WorldAccess;
import telretra.content.world.WorldCommand;
import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;
import telretra.lang.compile.CompilationResult;
import telretra.lang.diag.DiagnosticRenderer;
import telretra.lang.diag.MessageResolver;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.profile.Profiles;
import telretra.lang.vm.VmOptions;

/**
 * The shared brain behind the console and chat adapters: one mission session
 * per source (a console player, a chat player), a code editor per source, and the
 * deployment path — compile under the mission's own language profile, spawn the
 * mission's own machine at the source's own position, wire its arms to the
 * world, and drive it with a real tick scheduler.
 *
 * All interaction is plain lines in and plain lines out, localized through
 * the content pack's texts and styled by the adapter.
 * Adapters call [#execute] and [#tick]; the single lock keeps both safe together.
 */
public final class LiteFlow {

    /**
     * Half-width of the cube a deployed machine is bounded to around its spawn position; the
     * sandbox also uses it as the grid's length and width.
     */
    public static final int AREA_RADIUS = 16;
    /**
     * Upper bound on editor contents, counted in Java chars (32,768); setCode rejects anything
     * longer and keeps the old code.
     */
    public static final int MAX_CODE_CHARS = 32 * 1024;
    /**
     * Tick budget for a world deployment; step reports a timeout once the scheduler's tick count
     * reaches it.
     */
    public static final long MAX_DEPLOY_TICKS = 24_000;
    public static final String CONSOLE = "console";

    /**
     * Bot type used when no mission is active, both for the spawned model and for adjusting the
     * language profile.
     */
    private static final ContentId MINER = new ContentId("telretra", "miner");
    private static final String MAIN = "main.c";
    /**
     * Prefix and suffix wrapped around a one-line `code` body that has no `main(`, turning a bare
     * statement into a full program.
     */
    private static final String WRAP_HEAD = "#include <telretra/bot.h>\n#include <stdio.h>\nint main(void) {\n  ";
    private static final String WRAP_TAIL = "\n  return 0;\n}\n";
    private static final String STARTER =
            "#include <telretra/bot.h>\n\nint main(void) {\n  return 0;\n}\n";
    /**
     * Missions per page in the `missions` listing.
     */
    private static final int PAGE_SIZE = 12;
    /**
     * Tick budget for a sandbox run; much smaller than MAX_DEPLOY_TICKS because a sandbox run
     * loops inside a single execute call.
     */
    private static final long SANDBOX_TICKS = 2_000;
    /**
     * Stack size in bytes (4 MiB) for the thread onBigStack starts.
     */
    private static final long COMPILE_STACK_BYTES = 4L * 1024 * 1024;

    private final ContentPack pack;
    private final LiteSetup setup;
    private final LiteMessages texts;
    private final Map<ContentId, LanguageProfile> profiles;
    private final List<Mission> missions;
    /**
     * TreeMap keeps sources sorted by id, so deployed returns ids in that order; entries are
     * created on first use and removed only by close.
     */
    private final Map<String, Source> sources = new TreeMap<>();

    /** Everything one source works with, keyed by its stable id. */
    private static final class Source {
        /**
         * Stable key this source is stored under in sources, also used as the progress store key
         * and the world placement key.
         */
        final String id;
        TelretraLocale locale;
        /**
         * Id of the active mission, or null in free play; it is looked up again in the pack on
         * each use through active.
         */
        @Nullable ContentId mission;
        String code = "";
        /**
         * Cached progress, loaded lazily by progress and replaced by save.
         */
        @Nullable PlayerProgress progress;
        @Nullable Deployment deployment;
        /**
         * Lines queued by the `input` command; the same deque is handed to each LineSession that
         * launch creates.
         */
        final ArrayDeque<String> input = new ArrayDeque<>();
        Source(String id, TelretraLocale locale) {
            this.id = id;
            this.locale = locale;
        }
    }

    /**
     * Bundles what step needs to advance a running machine and what unregister needs to tear it
     * down.
     */
    private record Deployment(TickScheduler scheduler, Automaton automaton,
                              LiteBots bots, LineSession session) {}

    /** Accumulates one command's output lines. */
    private final class Lines {
        private final Source source;
        private final List<LiteMessage> lines = new ArrayList<>();
        Lines(Source source) {
            this.source = source;
        }
        /**
         * Arguments come as alternating name and value pairs, so the array length must be even;
         * for example ("id", "a", "title", "b") yields the map {id=a, title=b} in that order.
         */
        void add(String key, Object... nameValues) {
            Map<String, Object> arguments = new LinkedHashMap<>();
            for (int i = 0; i < nameValues.length; i += 2) {
                arguments.put((String) nameValues[i], nameValues[i + 1]);
            }
            add(new MessageKey(key), arguments);
        }
        void add(MessageKey key, Map<String, Object> arguments) {
            // Trailing whitespace is trimmed first so a text ending in a newline does not yield an
            // empty last line. Splitting with limit -1 keeps blank lines in the middle, and each
            // physical line becomes its own message carrying the same key and arguments.
            String text = texts.format(source.locale, key, arguments)
                    .replaceAll("\\s+$", "");
            for (String line : text.split("\r?\n", -1)) {
                lines.add(new LiteMessage(key, arguments, line));
            }
        }
        void addAll(List<LineSession.Sent> sent) {
            sent.forEach(message -> add(message.key(), message.arguments()));
        }
    }

    /**
     * Builds the localizer and converted profiles once, then orders the missions by act, chapter,
     * order and id; that order drives paging, the choice of next mission and path search in find.
     */
    public LiteFlow(ContentPack pack, LiteSetup setup) {
        this.pack = pack;
        this.setup = setup;
        this.texts = new LiteMessages(pack, setup.modCatalogues());
        this.profiles = ProfileConverter.convertAll(pack.profiles());
        this.missions = pack.missions().values().stream()
                .sorted(Comparator.comparingInt(Mission::act)
                        .thenComparingInt(Mission::chapter)
                        .thenComparingInt(Mission::order)
                        .thenComparing(Mission::id))
                .toList();
    }

    /** Run one command line for a source; runtime faults become lines. */
    public synchronized List<LiteMessage> execute(String source, String line) {
        // A leading slash and then a leading "telretra" word are stripped, so "/telretra start
        // move" and "start move" both give name "start" and rest "move". A bare "/telretra" leaves
        // an empty name, which dispatch treats as status. "telretrax" is not stripped because the
        // check needs an exact word or a following space.
        Source s = source(source);
        Lines out = new Lines(s);
        String text = line.strip();
        if (text.startsWith("/")) {
            text = text.substring(1).strip();
        }
        if (text.equals("telretra") || text.startsWith("telretra ")) {
            text = text.substring("telretra".length()).strip();
        }
        int space = text.indexOf(' ');
        // Only the command name is lowercased; rest keeps its case and its leading whitespace,
        // which lets `add` preserve indentation.
        String name = (space < 0 ? text : text.substring(0, space)).toLowerCase(Locale.ROOT);
        String rest = space < 0 ? "" : text.substring(space + 1);
        // Any runtime failure in a handler, including the wrapped failures from onBigStack, is
        // reported to the player as an internal-error line instead of escaping to the adapter.
        try {
            dispatch(s, name, rest, out);
        } catch (RuntimeException e) {
            out.add("lite.error.internal", "reason", String.valueOf(e));
        }
        return out.lines;
    }

    /** One game tick for a source's deployment, if any; the adapter's clock. */
    public synchronized List<LiteMessage> tick(String source) {
        // A source that has never been seen is not created here, unlike in execute, and a source
        // without a deployment yields no lines.
        Source s = sources.get(source);
        if (s == null || s.deployment == null) {
            return List.of();
        }
        Deployment d = s.deployment;
        Lines out = new Lines(s);
        try {
            // The deployment is dropped either when step reports it finished or when ticking
            // throws, so a failing machine is not ticked again.
            if (step(d, MAX_DEPLOY_TICKS, out)) {
                unregister(s);
            }
        } catch (RuntimeException e) {
            unregister(s);
            out.add("lite.error.internal", "reason", String.valueOf(e));
        }
        return out.lines;
    }

    /** The sources with a running machine, so the adapter can keep ticking them. */
    public synchronized List<String> deployed() {
        // Collects the sources whose deployment is still set; sandbox runs never appear here
        // because they are not stored on the source.
        List<String> ids = new ArrayList<>();
        for (Source s : sources.values()) {
            if (s.deployment != null) {
                ids.add(s.id);
            }
        }
        return ids;
    }

    public synchronized void setLocale(String source, TelretraLocale locale) {
        // Creates the source if it does not exist yet, so a locale can be set before the first
        // command.
        source(source).locale = locale;
    }

    /** Player left: their machine stops with them. */
    public synchronized void close(String source) {
        // Removing the source discards its code, input queue and cached progress, and unregister
        // stops any running machine.
        Source s = sources.remove(source);
        if (s != null) {
            unregister(s);
        }
    }

    private void dispatch(Source s, String name, String rest, Lines out) {
        // Names match exactly after lowercasing. Commands that take ids or names get a stripped
        // argument, while code, add and input receive rest as typed.
        switch (name) {
            case "", "status" -> status(s, out);
            case "help" -> help(out);
            case "missions" -> missions(s, rest.strip(), out);
            case "start" -> start(s, rest.strip(), out);
            case "leave" -> leave(s, out);
            case "reset" -> reset(s, out);
            case "code" -> code(s, rest, out);
            case "add" -> add(s, rest, out);
            case "clear" -> clear(s, out);
            case "load" -> load(s, rest.strip(), out);
            case "input" -> input(s, rest, out);
            case "compile" -> compile(s, out);
            case "run" -> run(s, out);
            case "hint" -> hint(s, out);
            case "stars" -> stars(s, out);
            case "deploy" -> deploy(s, out);
            case "stop" -> stop(s, out);
            case "quests" -> quests(s, out);
            case "codex" -> codex(s, rest.strip(), out);
            case "lang" -> lang(s, rest.strip(), out);
            default -> out.add("lite.unknown", "command", name);
        }
    }

    // region — commands

    private void help(Lines out) {
        // Prints one line per command, in this fixed order, from keys of the form
        // "lite.help.<command>"; a new command needs its own key here and its own case in
        // dispatch.
        out.add("lite.help.title");
        for (String command : List.of("missions", "start", "leave", "reset", "code",
                "add", "clear", "load", "input", "compile", "run", "hint", "stars",
                "deploy", "stop", "quests", "codex", "lang", "status")) {
            out.add("lite.help." + command);
        }
    }

    private void status(Source s, Lines out) {
        // Summarizes pack sizes, the active mission or free play, the number of non-blank code
        // lines and whether a machine is running.
        out.add("lite.status.content",
                "missions", pack.missions().size(),
                "quests", pack.quests().size(),
                "codex", pack.codexEntries().size());
        Mission mission = active(s);
        if (mission == null) {
            out.add("lite.status.free");
        } else {
            out.add("lite.status.mission",
                    "id", mission.id().toString(), "title", title(s, mission));
        }
        out.add("lite.status.code", "lines", lineCount(s.code));
        out.add(s.deployment == null ? "lite.status.bot_idle" : "lite.status.bot_running");
    }

    private void missions(Source s, String arg, Lines out) {
        // The argument is "all", a 1-based page number, or anything else, which falls back to page
        // 1. With 30 missions, pages = (30 + 11) / 12 = 3; asking for page 5 gives index 4, which
        // is clamped to 2 and shows rows 24 to 29. Page 0 or a negative page is clamped to the
        // first page.
        PlayerProgress progress = progress(s);
        boolean all = arg.equals("all");
        int page = all ? 0 : number(arg, 1) - 1;
        int pages = Math.max(1, (missions.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        page = Math.max(0, Math.min(page, pages - 1));
        int from = all ? 0 : page * PAGE_SIZE;
        int to = all ? missions.size() : Math.min(missions.size(), from + PAGE_SIZE);
        out.add("lite.missions.header",
                "page", all ? 1 : page + 1, "pages", all ? 1 : pages,
                "count", missions.size());
        for (Mission mission : missions.subList(from, to)) {
            // Each row is tagged done, open or locked; that state becomes the last part of the
            // message key.
            String state = progress.completed(mission.id()) ? "done"
                    : ProgressionService.available(progress, mission) ? "open" : "locked";
            out.add("lite.missions.row." + state,
                    "id", mission.id().toString(), "title", title(s, mission));
        }
        // A hint for the next page is printed only when paging and more pages remain.
        if (!all && page + 1 < pages) {
            out.add("lite.missions.more", "next", page + 2);
        }
    }

    private void start(Source s, String arg, Lines out) {
        // With no argument, the first uncompleted and available mission in sorted order is chosen.
        // Otherwise find resolves a full id or a unique path suffix.
        PlayerProgress progress = progress(s);
        Mission mission;
        if (arg.isEmpty()) {
            mission = next(progress).orElse(null);
            if (mission == null) {
                out.add("lite.start.all_done");
                return;
            }
        } else {
            mission = find(arg).orElse(null);
            if (mission == null) {
                out.add("lite.start.unknown", "id", arg);
                return;
            }
        }
        // For a locked mission, the first required reference not yet unlocked is named; if none is
        // found, the "need" argument stays empty.
        if (!ProgressionService.available(progress, mission)) {
            String missing = "";
            for (ContentReference need : mission.requires()) {
                if (!progress.unlocked().contains(need)) {
                    missing = need.toString();
                    break;
                }
            }
            out.add("lite.start.locked", "id", mission.id().toString(), "need", missing);
            return;
        }
        // Starting a mission stops any running machine and replaces the editor contents with the
        // mission's starter code. The input queue is left as it is.
        unregister(s);
        s.mission = mission.id();
        s.code = starter(mission);
        out.add("lite.start.ok", "id", mission.id().toString(), "title", title(s, mission));
        out.add("lite.start.brief", "text", text(s, mission.brief()));
        out.add("lite.start.starter", "lines", lineCount(s.code));
    }

    private void leave(Source s, Lines out) {
        // The reply depends on whether a mission was active before it is cleared; the code editor
        // is kept.
        unregister(s);
        out.add(s.mission == null ? "lite.leave.none" : "lite.leave.ok");
        s.mission = null;
    }

    private void reset(Source s, Lines out) {
        // Stops any machine and restores the starter of the active mission, or an empty editor in
        // free play.
        unregister(s);
        Mission mission = active(s);
        s.code = mission == null ? "" : starter(mission);
        out.add("lite.reset.ok", "lines", lineCount(s.code));
    }

    private void code(Source s, String rest, Lines out) {
        if (rest.isBlank()) {
            // With no argument, the code is listed with 1-based numbers for every line, blank ones
            // included. The split with -1 leaves an empty last element when the code ends in a
            // newline, and only that element is skipped.
            if (s.code.isBlank()) {
                out.add("lite.code.empty");
                return;
            }
            String[] lines = s.code.split("\n", -1);
            out.add("lite.code.header", "lines", lineCount(s.code));
            for (int i = 0; i < lines.length; i++) {
                if (i < lines.length - 1 || !lines[i].isEmpty()) {
                    out.add("lite.code.line", "number", i + 1, "text", lines[i]);
                }
            }
            return;
        }
        // Any body containing "main(" is taken as a whole program. Otherwise it is wrapped, so
        // "code move();" becomes WRAP_HEAD + "move();" + WRAP_TAIL.
        String body = unescape(rest.strip());
        String code = body.contains("main(") ? body + "\n"
                : WRAP_HEAD + body + WRAP_TAIL;
        setCode(s, code, out);
    }

    private void add(Source s, String rest, Lines out) {
        // Only an empty argument is refused; a line of spaces is appended as typed, so blank or
        // indented lines can be added.
        if (rest.isEmpty()) {
            out.add("lite.add.empty");
            return;
        }
        setCode(s, s.code + unescape(rest) + "\n", out);
    }

    private void clear(Source s, Lines out) {
        s.code = "";
        out.add("lite.code.cleared");
    }

    private void setCode(Source s, String code, Lines out) {
        // The old code is kept when the new code is too long, so callers can tell success by
        // comparing s.code afterwards, as load does.
        if (code.length() > MAX_CODE_CHARS) {
            out.add("lite.code.too_long", "max", MAX_CODE_CHARS);
            return;
        }
        s.code = code;
        out.add("lite.code.set", "lines", lineCount(code), "chars", code.length());
    }

    private void load(Source s, String name, Lines out) {
        if (name.isEmpty()) {
            out.add("lite.load.usage");
            return;
        }
        // The name is resolved against the normalized work directory, and the result must stay
        // inside it and end in ".c". For example, "../x.c" normalizes to a path outside the base
        // and is denied.
        Path base = setup.workDir().toAbsolutePath().normalize();
        Path file = base.resolve(name).normalize();
        if (!file.startsWith(base) || !name.endsWith(".c")) {
            out.add("lite.load.denied", "file", name);
            return;
        }
        try {
            if (!Files.isRegularFile(file)) {
                out.add("lite.load.missing", "file", name);
                return;
            }
            // The byte check allows four bytes per char (131,072 bytes), since one UTF-8 char
            // takes at most four bytes. setCode then applies the exact char limit.
            if (Files.size(file) > MAX_CODE_CHARS * 4L) {
                out.add("lite.code.too_long", "max", MAX_CODE_CHARS);
                return;
            }
            // CRLF line ends are turned into LF so line listing and counting, which split on "\n",
            // see the same lines as for typed code.
            String code = new String(Files.readAllBytes(file), java.nio.charset.StandardCharsets.UTF_8)
                    .replace("\r\n", "\n");
            setCode(s, code, out);
            // Reports a successful load only if setCode accepted the text; on a too-long file
            // setCode has already printed its own line.
            if (s.code.equals(code)) {
                out.add("lite.load.ok", "file", name);
            }
        } catch (IOException e) {
            out.add("lite.load.failed", "file", name, "reason", String.valueOf(e.getMessage()));
        }
    }

    private void input(Source s, String rest, Lines out) {
        if (rest.isBlank()) {
            out.add("lite.input.usage");
            return;
        }
        // Queued input is stripped; the queue is consumed by the program through the LineSession
        // that launch builds.
        s.input.addLast(rest.strip());
        out.add("lite.input.queued", "text", rest.strip());
    }

    private void compile(Source s, Lines out) {
        if (s.code.isBlank()) {
            out.add("lite.code.none");
            return;
        }
        // Only checks the code: it compiles under the same profile deploy would use, with
        // diagnostics localized in the source's locale, and nothing is run or stored.
        LanguageProfile profile = profile(s);
        ProgramLoader.Compiled compiled = onBigStack(() ->
                ProgramLoader.compile(Map.of(MAIN, s.code), MAIN, profile));
        DiagnosticRenderer renderer = new DiagnosticRenderer(
                compiled.sources(), DiagnosticMessages.resolver(texts.messages(s.locale)));
        if (compiled.result() instanceof CompilationResult.Success success) {
            if (!success.diagnostics().isEmpty()) {
                out.add("lite.compile.warning",
                        "text", renderer.renderAll(success.diagnostics()));
            }
            // The reported count is the sum of sourceLines over all compiled sources, not
            // lineCount of the editor text.
            int lines = success.sourceLines().values().stream().mapToInt(Integer::intValue).sum();
            out.add("lite.compile.ok", "lines", lines);
        } else {
            out.add("lite.compile.error", "text", renderer.renderAll(compiled.result().diagnostics()));
        }
    }

    private void run(Source s, Lines out) {
        if (s.code.isBlank()) {
            out.add("lite.code.none");
            return;
        }
        // Without a mission, run falls back to a sandbox run; with one, the code is played through
        // MissionTester on the big stack and the session's messages are echoed first.
        Mission mission = active(s);
        if (mission == null) {
            sandbox(s, out);
            return;
        }
        MessageResolver resolver = DiagnosticMessages.resolver(texts.messages(s.locale));
        MissionTester.Run run = onBigStack(() ->
                new MissionTester(pack, resolver).play(mission, s.code));
        run.session().messages().forEach(m -> out.add(m.key(), m.arguments()));
        PlayerProgress before = progress(s);
        MissionReport replay = run.report();
        // A null report means play did not get a report to grade. The mission is still marked as
        // attempted, so progress records the try.
        if (replay == null) {
            save(s, ProgressionService.attempted(before, mission.id()), out);
            out.add("lite.run.not_started");
            return;
        }
        // The report is rebuilt so its success flag is the all-variants result; a run that passes
        // one variant but fails another counts as failed when progress is applied.
        boolean passed = replay.allVariantsSucceeded();
        MissionReport report = new MissionReport(replay.mission(), replay.objectives(),
                replay.stars(), replay.statistics(), passed, replay.variants());
        PlayerProgress after = ProgressionService.apply(before, mission, report);
        save(s, after, out);
        out.add(passed ? "lite.run.success" : "lite.run.failure",
                "id", mission.id().toString(), "title", title(s, mission));
        if (passed) {
            runSuccess(report, before, after, out);
        } else {
            // The failure reason key is built from the observed outcome's enum name in lowercase,
            // so each outcome needs a matching "lite.run.why.*" text.
            out.add("lite.run.why." + run.observed().name().toLowerCase(Locale.ROOT));
            for (MissionReport.ObjectiveOutcome objective : report.objectives()) {
                if (!objective.state().isSatisfied()) {
                    out.add("lite.run.objective_open",
                            "number", objective.index() + 1, "detail", objective.detail());
                }
            }
            // The hint offer is checked against the progress after this attempt, so the failure
            // just recorded counts.
            if (HintPolicy.offers(after.of(mission.id()), mission.hints().size())) {
                out.add("lite.run.hint_offer");
            }
        }
    }

    private void runSuccess(MissionReport report, PlayerProgress before, PlayerProgress after, Lines out) {
        // Prints run statistics, each star's result, any newly unlocked references and the next
        // mission computed from the updated progress.
        out.add("lite.run.stats",
                "cycles", report.statistics().cycles(),
                "ticks", report.statistics().ticks(),
                "lines", report.statistics().sourceLines());
        for (MissionReport.StarOutcome star : report.stars()) {
            out.add(star.earned() ? "lite.run.star_earned" : "lite.run.star_missed",
                    "id", star.id());
        }
        Set<ContentReference> fresh = ProgressionService.firstUnlocks(before, after);
        if (!fresh.isEmpty()) {
            out.add("lite.run.unlocked", "list", String.join(", ",
                    fresh.stream().map(Object::toString).toList()));
        }
        Optional<Mission> next = next(after);
        if (next.isPresent()) {
            out.add("lite.run.next", "id", next.get().id().toString());
        } else {
            out.add("lite.run.all_done");
        }
    }

    private void hint(Source s, Lines out) {
        // HintPolicy decides the next hint index from the mission record. When it returns none,
        // the last hint is shown again and no hint use is saved. For three hints, that repeat
        // shows "3 of 3".
        Mission mission = active(s);
        if (mission == null) {
            out.add("lite.run.no_mission");
            return;
        }
        List<MessageKey> hints = mission.hints();
        if (hints.isEmpty()) {
            out.add("lite.hint.none");
            return;
        }
        PlayerProgress before = progress(s);
        OptionalInt next = HintPolicy.next(before.of(mission.id()), hints.size());
        int index = next.orElse(hints.size() - 1);
        if (next.isPresent()) {
            save(s, ProgressionService.hintUsed(before, mission.id()), out);
        }
        out.add("lite.hint.line",
                "number", index + 1, "total", hints.size(), "text", text(s, hints.get(index)));
    }

    private void stars(Source s, Lines out) {
        // When a mission is active, its stars are counted against the stored record first. The
        // totals then sum stars over every record in progress and count completed missions among
        // the sorted list.
        PlayerProgress progress = progress(s);
        Mission mission = active(s);
        if (mission != null) {
            PlayerProgress.MissionRecord record = progress.of(mission.id());
            int earned = 0;
            for (Mission.Star star : mission.stars()) {
                earned += record.stars().contains(star.id()) ? 1 : 0;
            }
            out.add("lite.stars.mission",
                    "title", title(s, mission), "earned", earned, "total", mission.stars().size());
            for (Mission.Star star : mission.stars()) {
                out.add(record.stars().contains(star.id()) ? "lite.stars.row_earned" : "lite.stars.row_open",
                        "id", star.id(), "condition", star.condition().format());
            }
        }
        int stars = 0;
        for (PlayerProgress.MissionRecord record : progress.missions().values()) {
            stars += record.stars().size();
        }
        long done = missions.stream().filter(m -> progress.completed(m.id())).count();
        out.add("lite.stars.total", "stars", stars, "done", done, "missions", missions.size());
    }

    private void deploy(Source s, Lines out) {
        // The checks run in order (world, busy, code, position), and the first failing one ends
        // the command with its own line.
        LiteWorld world = setup.world();
        if (world == null) {
            out.add("lite.deploy.no_world");
            return;
        }
        if (s.deployment != null) {
            out.add("lite.deploy.busy");
            return;
        }
        if (s.code.isBlank()) {
            out.add("lite.code.none");
            return;
        }
        Optional<LiteWorld.Placement> placement = world.placement(s.id);
        if (placement.isEmpty()) {
            out.add("lite.deploy.no_position");
            return;
        }
        BlockPos at = placement.get().position();
        // The bounding cube extends AREA_RADIUS blocks each way from the player's position; at
        // (100, 64, -20) it runs from (84, 48, -36) to (116, 80, -4).
        Region area = new Region(at.offset(-AREA_RADIUS, -AREA_RADIUS, -AREA_RADIUS),
                at.offset(AREA_RADIUS, AREA_RADIUS, AREA_RADIUS));
        Deployment d = launch(s, world.blocks(), world.listener(), area,
                at, placement.get().facing(), out);
        // The deployment is stored only when launch succeeds; from then on the adapter advances it
        // through tick.
        if (d != null) {
            s.deployment = d;
            out.add("lite.deploy.started",
                    "x", String.valueOf(at.x()),
                    "y", String.valueOf(at.y()),
                    "z", String.valueOf(at.z()));
        }
    }

    /**
     * Compile the source under the mission's language profile and wire a machine
     * from the mission's own bot spec — at the given position on the given
     * blocks — or report why not and return `null`.
     */
    private @Nullable Deployment launch(Source s, WorldAccess blocks, LiteWorld.BotListener listener,
                                        Region area, BlockPos at, Direction facing, Lines out) {
        // Uses the mission's first bot spec. In free play there is no spec, so the type falls back
        // to MINER and the inventory starts empty.
        Mission mission = active(s);
        Mission.@Nullable Bot spec = mission == null ? null : RuntimeCompat.getFirst(mission.bots());
        ContentId type = spec == null ? MINER : spec.type();
        AutomatonDefinition definition = pack.automata().get(type);
        if (definition == null) {
            out.add("lite.deploy.no_model");
            return null;
        }
        AutomatonModel model = definition.model();
        // The session is given the source's input queue and receives the program's console
        // messages; it is drained into the output even when loading fails, so compile diagnostics
        // reach the player.
        LineSession session = new LineSession(s.id, s.input);
        LanguageProfile profile = profile(s);
        MessageResolver resolver = DiagnosticMessages.resolver(texts.messages(s.locale));
        // The program's memory size comes from the bot model's hardware, and loading runs on the
        // big-stack thread like compile.
        Optional<ProgramLoader.Loaded> loaded = onBigStack(() ->
                new ProgramLoader(profile, resolver).load(Map.of(MAIN, s.code), MAIN,
                        model.hardware().ramBytes(), VmOptions.DEFAULT_CONSOLE_LIMIT_BYTES, 0L, session));
        out.addAll(session.drain());
        if (loaded.isEmpty()) {
            return null;
        }
        // The same LiteBots object is passed as two of the scheduler's arguments, and it is also
        // where the bot entity is spawned and later removed.
        LiteBots bots = new LiteBots(blocks, listener, area);
        TickScheduler scheduler = new TickScheduler(
                blocks, bots, bots, new InMemoryNetworkChannel(), setup.scheduler());
        Inventory inventory = Inventory.of(definition.inventorySlots(),
                spec == null ? Map.of() : spec.inventory());
        EntityState bot = bots.spawn(type, at, facing, inventory);
        // The automaton is registered under the spawned entity's id and then bounded to the area,
        // which is also the region LiteBots was built with.
        Automaton automaton = scheduler.register(bot.id(), model, loaded.get().unit());
        automaton.setBounds(area);
        return new Deployment(scheduler, automaton, bots, session);
    }

    /**
     * One tick of a deployment, echoing console output; returns true when the
     * machine is done (terminal or out of budget) and should be unregistered.
     */
    private boolean step(Deployment d, long maxTicks, Lines out) {
        // Only commands that succeeded and are Say commands are echoed, followed by whatever
        // console output the session gathered during the tick.
        TickReport report = d.scheduler().runTick();
        for (TickReport.AppliedCommand applied : report.commands()) {
            if (applied.succeeded() && applied.command() instanceof WorldCommand.Say say) {
                out.add("lite.deploy.say", "text", say.text());
            }
        }
        out.addAll(d.session().drain());
        Automaton automaton = d.automaton();
        if (!automaton.state().isTerminal()) {
            // The budget check follows runTick, so the tick just run counts; with a budget of
            // 2,000, the run ends once the scheduler's tick count reaches 2,000. A machine that is
            // already terminal is reported by its state instead.
            if (d.scheduler().tick() >= maxTicks) {
                out.add("lite.deploy.timeout", "ticks", maxTicks);
                return true;
            }
            return false;
        }
        switch (automaton.state()) {
            case HALTED -> out.add("lite.deploy.halted", "exit", automaton.exitCode());
            case FAULTED -> out.add("lite.deploy.faulted",
                    "code", automaton.faultCode().orElse("?"));
            // Any terminal state other than HALTED or FAULTED is reported as overheating.
            default -> out.add("lite.deploy.overheated");
        }
        return true;
    }

    /** Runs the code in a free sandbox on a grid world until it ends or runs out of ticks. */
    private void sandbox(Source s, Lines out) {
        // A fresh grid world three blocks high is built for each run, with no listener, and the
        // machine starts at the arena's fixed start position and facing.
        Region area = Region.ofSize(AREA_RADIUS, 3, AREA_RADIUS);
        Deployment d = launch(s, new GridWorld(area), LiteWorld.BotListener.NONE,
                area, HeadlessArena.START, HeadlessArena.START_FACING, out);
        if (d == null) {
            out.add("lite.run.not_started");
            return;
        }
        // Runs to the end inside the calling command, holding the lock, with at most SANDBOX_TICKS
        // ticks. The deployment is never stored on the source, so tick and stop do not see it.
        boolean over = false;
        while (!over) {
            over = step(d, SANDBOX_TICKS, out);
        }
        out.add("lite.run.sandbox",
                "cycles", d.automaton().totalCycles(),
                "ticks", d.scheduler().tick());
    }

    private void stop(Source s, Lines out) {
        // unregister returns whether a machine was running, which picks the reply.
        out.add(unregister(s) ? "lite.stop.ok" : "lite.stop.none");
    }

    private void quests(Source s, Lines out) {
        // Lists every quest in the pack's own map order; there is no paging here.
        out.add("lite.quests.header", "count", pack.quests().size());
        for (Quest quest : pack.quests().values()) {
            out.add("lite.quests.row",
                    "id", quest.id().toString(), "title", text(s, quest.title()));
        }
    }

    private void codex(Source s, String arg, Lines out) {
        // With no argument, every entry is listed. An id that fails to parse and an id with no
        // entry give the same "unknown" reply.
        if (arg.isEmpty()) {
            out.add("lite.codex.header", "count", pack.codexEntries().size());
            for (CodexEntry entry : pack.codexEntries().values()) {
                out.add("lite.codex.row",
                        "id", entry.id().toString(), "title", text(s, entry.title()));
            }
            return;
        }
        ContentId id;
        try {
            id = ContentId.parse(arg);
        } catch (IllegalArgumentException e) {
            out.add("lite.codex.unknown", "id", arg);
            return;
        }
        CodexEntry entry = pack.codexEntries().get(id);
        if (entry == null) {
            out.add("lite.codex.unknown", "id", arg);
            return;
        }
        out.add("lite.codex.title", "title", text(s, entry.title()), "id", id.toString());
        // The body is read from the entry's namespace texts in the source's locale, falling back
        // to EN_US; if neither has it, only the title is shown.
        Optional<String> body = pack.texts(id.namespace()).read(s.locale, entry.body());
        if (body.isEmpty()) {
            body = pack.texts(id.namespace()).read(TelretraLocale.EN_US, entry.body());
        }
        body.ifPresent(markdown -> out.add("lite.codex.body", "text", markdown));
    }

    private void lang(Source s, String arg, Lines out) {
        // Matches either a full locale code or a bare language; if several known locales match,
        // the last one in LOCALES wins because the loop does not stop early.
        String code = arg.toLowerCase(Locale.ROOT);
        TelretraLocale locale = null;
        for (TelretraLocale known : LiteMessages.LOCALES) {
            if (known.code().equals(code) || known.language().equals(code)) {
                locale = known;
            }
        }
        if (locale == null) {
            out.add("lite.lang.unknown", "locale", arg);
            return;
        }
        s.locale = locale;
        out.add("lite.lang.set", "locale", locale.code());
    }

    // region — helpers

    private Source source(String id) {
        // Sources are created on first use with the setup's default locale.
        return sources.computeIfAbsent(id, key -> new Source(key, setup.locale()));
    }

    private @Nullable Mission active(Source s) {
        // Looks the id up in the pack each time, so an id with no mission in the pack behaves as
        // free play.
        return s.mission == null ? null : pack.missions().get(s.mission);
    }

    private PlayerProgress progress(Source s) {
        // Progress is loaded from the store only once per source and then kept in memory.
        PlayerProgress progress = s.progress;
        if (progress == null) {
            progress = setup.progress().load(s.id);
            s.progress = progress;
        }
        return progress;
    }

    private void save(Source s, PlayerProgress progress, Lines out) {
        // The in-memory progress is updated before the write, so a failed save still keeps the new
        // progress for the rest of the session and reports the cause as a line.
        s.progress = progress;
        try {
            setup.progress().save(s.id, progress);
        } catch (UncheckedIOException e) {
            out.add("lite.error.save", "reason", String.valueOf(e.getCause()));
        }
    }

    private LanguageProfile profile(Source s) {
        // The mission's profile is used, or SANDBOX when there is no mission or the profile id is
        // not found. It is then adjusted with forModel for the bot type when the pack defines that
        // automaton.
        Mission mission = active(s);
        LanguageProfile base = mission == null ? Profiles.SANDBOX
                : profiles.getOrDefault(mission.languageProfile(), Profiles.SANDBOX);
        AutomatonDefinition model = pack.automata().get(mission == null
                ? MINER : RuntimeCompat.getFirst(mission.bots()).type());
        return model == null ? base : ProfileConverter.forModel(base, model);
    }

    private Optional<Mission> find(String arg) {
        try {
            // A parsable id that matches exactly wins. Otherwise a path match must be unique:
            // "move" matching both "basics/move" and "advanced/move" gives no result.
            Mission exact = pack.missions().get(ContentId.parse(arg));
            if (exact != null) {
                return Optional.of(exact);
            }
        } catch (IllegalArgumentException ignored) {
            // Not an id — search by path instead.
        }
        List<Mission> ends = missions.stream()
                .filter(m -> m.id().path().equals(arg) || m.id().path().endsWith("/" + arg))
                .toList();
        return ends.size() == 1 ? Optional.of(RuntimeCompat.getFirst(ends)) : Optional.empty();
    }

    private Optional<Mission> next(PlayerProgress progress) {
        // The first mission in sorted order that is not completed and is available.
        return missions.stream()
                .filter(m -> !progress.completed(m.id()) && ProgressionService.available(progress, m))
                .findFirst();
    }

    private String starter(Mission mission) {
        // The first bot's start file is resolved against the mission namespace's content root. A
        // missing name, a missing file or a read error all fall back to STARTER.
        String start = RuntimeCompat.getFirst(mission.bots()).start();
        if (start == null || start.isEmpty()) {
            return STARTER;
        }
        Path file = pack.contentRoot(mission.id().namespace()).resolve(start);
        try {
            if (!Files.isRegularFile(file)) {
                return STARTER;
            }
            return new String(Files.readAllBytes(file), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            return STARTER;
        }
    }

    /** Localize a mission title. */
    private String title(Source s, Mission mission) {
        // Localizes the mission title in the source's locale through text.
        return text(s, mission.title());
    }

    /** Localize a key in the source's locale. */
    private String text(Source s, MessageKey key) {
        // Formats with no arguments in the source's locale.
        return texts.format(s.locale, key, Map.of());
    }

    private boolean unregister(Source s) {
        // Returns false if nothing runs. Otherwise the automaton is removed from its scheduler,
        // its entity from the bots, and the deployment cleared, which makes deployed and tick skip
        // this source.
        Deployment d = s.deployment;
        if (d == null) {
            return false;
        }
        d.scheduler().unregister(d.automaton());
        d.bots().remove(d.automaton().entityId());
        s.deployment = null;
        return true;
    }

    /**
     * Turns `\n` typed outside string and character literals into real line
     * breaks, so a one-liner can carry several lines; literals pass through
     * unchanged.
     */
    private static String unescape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        // quote holds the delimiter of the open literal, or 0 outside literals. For the input
        // puts("a\nb");\nreturn 1; the \n inside the string is kept as two chars, while the one
        // after the semicolon becomes a line break.
        char quote = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean hasNext = i + 1 < text.length();
            if (quote != 0) {
                // Inside an already-typed literal nothing decodes: the author
                // wrote it, escapes included, and it must reach the compiler as
                // typed, so a `"\n"` stays escaped.
                out.append(c);
                // A backslash inside a literal copies the next char too, so an escaped quote such
                // as \" does not close the literal.
                if (c == '\\' && hasNext) {
                    i++;
                    out.append(text.charAt(i));
                } else if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\\' && hasNext && text.charAt(i + 1) == 'n') {
                out.append('\n');
                i++;
            } else {
                // Opens a literal on a double or single quote and leaves quote at 0 for any other
                // char.
                quote = c == '"' || c == '\'' ? c : 0;
                out.append(c);
            }
        }
        return out.toString();
    }

    private static int lineCount(String code) {
        // Counts only non-blank lines, so status and setCode report fewer lines than the numbered
        // listing when the code has blank lines.
        return (int) code.lines().filter(line -> !line.isBlank()).count();
    }

    private static int number(String text, int fallback) {
        // Returns the fallback for any text that is not a plain integer, including an empty
        // argument.
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Compile and load on a thread with a large stack, since the calling
     * thread's stack may be smaller than the compiler needs.
     */
    private static <T> T onBigStack(java.util.function.Supplier<T> job) {
        // The job's result and failure are handed back through atomic references read after join,
        // which makes the worker's writes visible to the caller.
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread thread = new Thread(null, () -> {
            try {
                result.set(job.get());
            } catch (RuntimeException | Error e) {
                failure.set(e);
            }
        }, "telretra-lite-compile", COMPILE_STACK_BYTES);
        // The caller blocks until the worker ends, so the job runs on the larger stack but still
        // synchronously and under the caller's lock.
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before failing, so the caller's thread still sees the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while compiling", e);
        }
        Throwable error = failure.get();
        // Runtime failures are rethrown wrapped in IllegalStateException, which execute then turns
        // into an internal-error line. Errors such as a stack overflow are rethrown unchanged.
        if (error instanceof RuntimeException runtime) {
            throw new IllegalStateException("the job failed on its big-stack thread", runtime);
        }
        if (error instanceof Error fatal) {
            throw fatal;
        }
        return result.get();
    }
}
