/*
 * Tests a mission by running its reference solution and each listed anti-solution against every
 * mission variant, then sorting each result into an Observed category. For each source, run loads
 * one program per bot into a RecordingPlayerSession, runs MissionRunner once per variant and
 * classifies each outcome, and aggregate folds the per-variant values into one. test then checks
 * each anti-solution's result against its declared reason with accepts. Report.passed requires the
 * reference to pass and every anti-solution to be accepted. reuse is a separate static pass over
 * already computed reference results that counts how often each skill node's unlocks are used by
 * later missions.
 */
package telretra.content.sim;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.jspecify.annotations.Nullable;

import telretra.compat.MatchException;
import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.content.exec.ProgramLoader;
import telretra.content.exec.VmExecutionUnit;
import telretra.content.exec.VmSeeds;
import telretra.content.model.Arena;
import telretra.content.model.AutomatonDefinition;
import telretra.content.model.ContentReference;
import telretra.content.model.Mission;
import telretra.content.model.SkillTreeNode;
import telretra.content.objective.MissionReport;
import telretra.content.objective.ObjectiveEngine;
import telretra.content.objective.RunStatistics;
import telretra.content.objective.TargetResolver;
import telretra.content.pack.ContentPack;
import telretra.content.pack.ProfileConverter;
import telretra.content.runtime.Automaton;
import telretra.content.runtime.AutomatonState;
import telretra.content.runtime.SchedulerConfig;
import telretra.content.runtime.TickReport;
import telretra.lang.diag.MessageResolver;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.vm.VmOptions;

public final class MissionTester {

    /**
     * Categories for one variant or one whole run; classify picks one per variant, and aggregate
     * picks one for the run.
     */
    public enum Observed {
        COMPILE_ERROR,
        FAULT,
        SAFETY,
        TIMEOUT,
        WRONG_RESULT,
        LEAK,
        PASSED,
        HARDCODED
    }

    /**
     * Compact constructor copies the three lists into unmodifiable ones, so later changes to the
     * caller's lists do not show through.
     */
    public record VariantResult(String id, boolean hidden, Observed observed, long cycles,
                                long ticks, List<String> stars,
                                List<TickReport> ticksReport,
                                List<RunStatistics.CaseResult> cases) {
        public VariantResult {
            stars = List.copyOf(stars);
            ticksReport = List.copyOf(ticksReport);
            cases = List.copyOf(cases);
        }

        /**
         * For callers without per-case results; cases becomes an empty list.
         */
        public VariantResult(String id, boolean hidden, Observed observed, long cycles,
                             long ticks, List<String> stars,
                             List<TickReport> ticksReport) {
            this(id, hidden, observed, cycles, ticks, stars, ticksReport, List.of());
        }
    }

    /**
     * cycles, ticks and stars come only from the first variant, or 0, 0 and empty when no variant
     * ran; observed covers all variants.
     */
    public record ReferenceResult(Observed observed, long cycles, long ticks, int sourceLines,
                                  List<String> stars,
                                  List<RecordingPlayerSession.SentMessage> messages,
                                  List<VariantResult> variants,
                                  Set<String> usedFeatures) {
        public ReferenceResult {
            stars = List.copyOf(stars);
            messages = List.copyOf(messages);
            variants = List.copyOf(variants);
            usedFeatures = Set.copyOf(usedFeatures);
        }
    }

    /**
     * codes is copied into a sorted set, so its iteration order is stable; failingVariant is the
     * id of the first variant that did not pass, or null when all passed or none ran.
     */
    public record AntiResult(String file, Mission.AntiSolutionReason reason, Observed observed,
                             Set<String> codes, boolean accepted, List<VariantResult> variants,
                             @Nullable String failingVariant,
                             List<RecordingPlayerSession.SentMessage> messages) {
        public AntiResult {
            codes = Collections.unmodifiableSet(new TreeSet<>(codes));
            variants = List.copyOf(variants);
            messages = List.copyOf(messages);
        }
    }

    public record Report(ContentId mission, ReferenceResult reference, List<AntiResult> anti) {

        public Report {
            anti = List.copyOf(anti);
        }

        public boolean passed() {
            return reference.observed() == Observed.PASSED
                && anti.stream().allMatch(AntiResult::accepted);
        }
    }

    /**
     * Matches a code in brackets, such as [E1234], at the start of any line of rendered error
     * text; group 1 captures E1234.
     */
    private static final Pattern RENDERED_ERROR =
        Pattern.compile("^\\[(E\\d{4})\\] ", Pattern.MULTILINE);

    private final ContentPack pack;
    private final MessageResolver messages;

    public MissionTester(ContentPack pack, MessageResolver messages) {
        this.pack = pack;
        this.messages = messages;
    }

    /**
     * Decides whether an anti-solution failed the way its reason declares. For COMPILE_ERROR, a
     * null code accepts any compile error; otherwise the code must be among those parsed from the
     * messages. For example, code E0001 with codes {E0002} is rejected. SAFETY also accepts a
     * FAULT, and WRONG_COMPLEXITY accepts any result that did not pass.
     */
    public static boolean accepts(Mission.AntiSolutionReason reason, @Nullable String code,
                                  Observed observed, Set<String> codes) {
        return switch (reason) {
            case COMPILE_ERROR -> observed == Observed.COMPILE_ERROR
                && (code == null || codes.contains(code));
            case WRONG_RESULT, OFF_BY_ONE -> observed == Observed.WRONG_RESULT;
            case SAFETY -> observed == Observed.SAFETY || observed == Observed.FAULT;
            case UNDEFINED_BEHAVIOUR -> observed == Observed.FAULT;
            case TIMEOUT -> observed == Observed.TIMEOUT;
            case LEAK -> observed == Observed.LEAK;
            case HARDCODED -> observed == Observed.HARDCODED;
            case WRONG_COMPLEXITY -> observed != Observed.PASSED;
        };
    }

    /**
     * For example, visible variants PASSED and a hidden one TIMEOUT gives HARDCODED, not TIMEOUT.
     * If every variant is hidden, any failure gives HARDCODED, because allMatch over no visible
     * variants is true. An empty list gives PASSED.
     */
    public static Observed aggregate(List<VariantResult> variants) {
        boolean visiblePassed = variants.stream()
            .filter(v -> !v.hidden())
            .allMatch(v -> v.observed() == Observed.PASSED);
        boolean hiddenFailed = variants.stream()
            .anyMatch(v -> v.hidden() && v.observed() != Observed.PASSED);
        // Passing every visible variant but failing a hidden one points to a hardcoded answer.
        if (visiblePassed && hiddenFailed) return Observed.HARDCODED;
        // Otherwise the first failing variant in list order decides, even if a later variant
        // failed differently.
        return variants.stream()
            .map(VariantResult::observed)
            .filter(observed -> observed != Observed.PASSED)
            .findFirst()
            .orElse(Observed.PASSED);
    }

    /**
     * Arena template, language profile and namespace content root for one mission, resolved once
     * and shared by the reference run and every anti-solution run.
     */
    private record Setup(Arena arena, LanguageProfile profile, Path root) {
    }

    /**
     * Converts all of the pack's profiles on each call, then picks the mission's profile; a
     * missing arena or profile throws instead of returning a partial setup.
     */
    private Setup setup(Mission mission) {
        Arena arena = pack.arenas().get(mission.arena().template());
        LanguageProfile profile =
            ProfileConverter.convertAll(pack.profiles()).get(mission.languageProfile());
        if (arena == null || profile == null) {
            throw new IllegalArgumentException(
                "Mission " + mission.id()
                    + " references an arena or profile the pack does not have");
        }
        return new Setup(arena, profile, pack.contentRoot(mission.id().namespace()));
    }

    public ReferenceResult reference(Mission mission) {
        return reference(mission, setup(mission));
    }

    /**
     * The reference file is resolved against the namespace content root; if it cannot be read, the
     * run has no variants, so cycles and ticks become 0.
     */
    private ReferenceResult reference(Mission mission, Setup setup) {
        Run reference = run(mission, setup.arena(), setup.profile(),
            setup.root().resolve(mission.tests().reference()));
        Optional<VariantResult> first = reference.variants().stream().findFirst();
        return new ReferenceResult(
            reference.observed(),
            first.map(VariantResult::cycles).orElse(0L),
            first.map(VariantResult::ticks).orElse(0L),
            reference.sourceLines(),
            first.map(VariantResult::stars).orElse(List.of()),
            reference.session().messages(),
            reference.variants(),
            reference.usedFeatures());
    }

    /**
     * Sorts missions by act, then chapter, then order. For each skill node that unlocks at least
     * one feature or function, it finds the first mission unlocking it and counts the later
     * missions whose reference uses any of those constructs. A function matches only when
     * usedFeatures holds "calls:" plus its name. Nodes that are never unlocked or unlock nothing
     * get no entry, and a node unlocked by the last mission maps to 0. Missions absent from
     * references are never counted.
     */
    public static SortedMap<ContentId, Integer> reuse(
        ContentPack pack, Map<ContentId, ReferenceResult> references
    ) {
        List<Mission> missions = pack.missions().values().stream()
            .sorted(Comparator.comparingInt(Mission::act)
                .thenComparingInt(Mission::chapter)
                .thenComparingInt(Mission::order))
            .toList();
        SortedMap<ContentId, Integer> counts = new TreeMap<>();
        for (Map.Entry<ContentId, SkillTreeNode> node : pack.skillNodes().entrySet()) {
            Set<String> constructs = new TreeSet<>(node.getValue().unlocks().features());
            for (String function : node.getValue().unlocks().functions()) {
                constructs.add("calls:" + function);
            }
            if (constructs.isEmpty()) continue;
            ContentReference unlock = ContentReference.skill(node.getKey());
            // Position in the sorted list of the first mission that unlocks the node, or -1 if
            // none does.
            int unlockedAt = IntStream.range(0, missions.size())
                .filter(i -> missions.get(i).unlocks().contains(unlock))
                .findFirst().orElse(-1);
            if (unlockedAt < 0) continue;
            // Count later missions whose reference solution uses anything this node unlocks.
            int count = 0;
            // Starts one past the unlocking mission, so the mission that grants the node does not
            // count itself.
            for (Mission mission : missions.subList(unlockedAt + 1, missions.size())) {
                ReferenceResult reference = references.get(mission.id());
                if (reference != null
                    && !Collections.disjoint(reference.usedFeatures(), constructs)) {
                    count++;
                }
            }
            counts.put(node.getKey(), count);
        }
        return counts;
    }

    /**
     * Anti-solutions run in their listed order, all with the same setup as the reference.
     */
    public Report test(Mission mission) {
        Setup setup = setup(mission);
        ReferenceResult reference = reference(mission, setup);
        List<AntiResult> anti = new ArrayList<>();
        for (Mission.AntiSolution solution : mission.tests().anti()) {
            Run run = run(mission, setup.arena(), setup.profile(),
                setup.root().resolve(solution.file()));
            anti.add(new AntiResult(solution.file(), solution.reason(), run.observed(), run.codes(),
                accepts(solution.reason(), solution.code(), run.observed(), run.codes()),
                run.variants(),
                run.variants().stream()
                    .filter(v -> v.observed() != Observed.PASSED)
                    .map(VariantResult::id)
                    .findFirst()
                    .orElse(null),
                run.session().messages()));
        }
        return new Report(mission.id(), reference, anti);
    }

    /**
     * codes is non-empty only when a bot's program failed to load; report is null after a read or
     * load failure.
     */
    public record Run(Observed observed, int sourceLines, List<VariantResult> variants,
                      Set<String> codes,
                      Set<String> usedFeatures, RecordingPlayerSession session,
                      @Nullable MissionReport report) {
    }

    /**
     * Runs a source string directly with no sidecar, so variants without their own stdin get no
     * input lines.
     */
    public Run play(Mission mission, String source) {
        Setup setup = setup(mission);
        return run(mission, setup.arena(), setup.profile(), source, List.of());
    }

    // The stdin file next to a source: "x.c" -> "x.stdin".
    private static Path sidecarOf(Path file) {
        // A name without a .c ending is kept whole, so "x.h" maps to "x.h.stdin".
        String name = Objects.toString(file.getFileName(), "");
        return file.resolveSibling(name.replaceFirst("\\.c$", "") + ".stdin");
    }

    /**
     * A missing sidecar means no input; each line is stripped and blank lines are dropped, so a
     * program never reads an empty line from it.
     */
    private static List<String> stdinLines(Path sidecar) throws IOException {
        if (!Files.isRegularFile(sidecar)) return List.of();
        return Files.readAllLines(sidecar, StandardCharsets.UTF_8).stream()
            .map(String::strip)
            .filter(line -> !line.isEmpty())
            .toList();
    }

    /**
     * Reports a read failure as a compile error, with the refusal message recorded and empty
     * codes, so a COMPILE_ERROR anti-solution that names a specific code is not accepted for it.
     */
    private static Run unreadable(Path path) {
        RecordingPlayerSession session = new RecordingPlayerSession("tester");
        session.send(ProgramLoader.LOAD_REFUSED_KEY, Map.of("text", "cannot read " + path));
        return new Run(Observed.COMPILE_ERROR, 0, List.of(), Set.of(), Set.of(), session, null);
    }

    /**
     * Scans only compile error messages whose text argument is a String. One message can add
     * several codes, one per matching line, and the TreeSet drops duplicates.
     */
    private static Set<String> errorCodes(RecordingPlayerSession session) {
        Set<String> codes = new TreeSet<>();
        for (RecordingPlayerSession.SentMessage message : session.messages()) {
            if (!message.key().equals(ProgramLoader.COMPILE_ERROR_KEY)) continue;
            if (message.arguments().get("text") instanceof String text) {
                Matcher matcher = RENDERED_ERROR.matcher(text);
                while (matcher.find()) {
                    codes.add(matcher.group(1));
                }
            }
        }
        return codes;
    }

    /**
     * Reads the source, then its sidecar; if either read fails, the run ends through unreadable
     * with the path that failed.
     */
    private Run run(Mission mission, Arena arena, LanguageProfile profile, Path file) {
        String source;
        try {
            source = Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return unreadable(file);
        }
        List<String> sidecar;
        try {
            sidecar = stdinLines(sidecarOf(file));
        } catch (IOException e) {
            return unreadable(sidecarOf(file));
        }
        return run(mission, arena, profile, source, sidecar);
    }

    /**
     * For each variant, builds a fresh session fed with the variant's own stdin, or the sidecar
     * lines when it has none, then loads the same source once per bot and runs the mission. The
     * first failed bot load in any variant returns COMPILE_ERROR at once, and results from earlier
     * variants are discarded.
     */
    private Run run(Mission mission, Arena arena, LanguageProfile profile, String source,
                    List<String> sidecar) {
        List<VariantResult> variants = new ArrayList<>();
        List<MissionRunner.VariantRun> runs = new ArrayList<>();
        List<RecordingPlayerSession> sessions = new ArrayList<>();
        int lines = 0;
        Set<String> features = Set.of();
        for (Mission.Variant variant : mission.variants()) {
            List<String> stdin = variant.stdin().isEmpty() ? sidecar : variant.stdin();
            RecordingPlayerSession session = new RecordingPlayerSession("tester", stdin);
            sessions.add(session);
            List<ProgramLoader.Loaded> loaded = new ArrayList<>();
            for (Mission.Bot bot : mission.bots()) {
                LanguageProfile botProfile = profileFor(profile, bot);
                ProgramLoader loader = ProgramLoader.forMission(botProfile, messages);
                // Every bot gets its own loader and profile, but each receives the same source
                // under its own entry name; RAM is given in KiB and converted to bytes, so 64
                // becomes 65536.
                Optional<ProgramLoader.Loaded> unit = loader.load(
                    Map.of(bot.entry(), source),
                    bot.entry(),
                    bot.ramKib() * 1024L,
                    VmOptions.DEFAULT_CONSOLE_LIMIT_BYTES,
                    VmSeeds.mission(mission.id()),
                    session);
                if (unit.isEmpty()) {
                    return new Run(Observed.COMPILE_ERROR, 0, List.of(), errorCodes(session),
                        Set.of(), session, null);
                }
                loaded.add(unit.get());
            }
            // These are overwritten on each variant, so the values returned are the ones from the
            // last variant's first bot.
            lines = RuntimeCompat.getFirst(loaded).sourceLines();
            features = RuntimeCompat.getFirst(loaded).usedFeatures();
            List<Mission.Bot> bots = mission.bots();
            // A variant's arena override is looked up by id in the pack, not taken from the
            // mission's setup.
            Arena variantArena = variant.arena() == null
                ? arena
                : pack.arenas().get(variant.arena());
            if (variantArena == null) {
                throw new IllegalArgumentException(
                    "Mission " + mission.id() + ": variant " + variant.id()
                        + " names an arena the pack does not have");
            }
            // Each bot is mapped to the program loaded at its position in mission.bots(), found
            // with indexOf.
            MissionRunner.Outcome outcome =
                new MissionRunner(mission, variantArena, TargetResolver.fromPack(pack.targets()),
                    SchedulerConfig.defaults(), pack.automata()).run(
                    bot -> loaded.get(bots.indexOf(bot)).unit(),
                    variant,
                    lines,
                    features);
            runs.add(new MissionRunner.VariantRun(variant, outcome));
            variants.add(new VariantResult(variant.id(), variant.hidden(),
                classify(mission, outcome, session),
                outcome.report().statistics().cycles(),
                outcome.report().statistics().ticks(),
                outcome.report().starsEarned(),
                outcome.ticks(),
                outcome.report().statistics().cases()));
        }
        // Codes are empty because every load succeeded; the session returned is the first
        // variant's, so reported messages come only from that variant.
        return new Run(aggregate(variants), lines, variants, Set.of(), features,
            RuntimeCompat.getFirst(sessions), MissionRunner.summary(runs));
    }

    /**
     * A bot whose type names a pack automaton gets a profile adapted to that model; any other bot
     * uses the mission profile.
     */
    private LanguageProfile profileFor(LanguageProfile profile, Mission.Bot bot) {
        AutomatonDefinition automaton = pack.automata().get(bot.type());
        return automaton == null
            ? profile
            : ProfileConverter.forModel(profile, automaton);
    }

    /**
     * Checks in a fixed order: any faulted automaton, then safety violations, then success (LEAK
     * if a diagnostic with code W4107 was sent), then the hardcoded pattern, and last timeout
     * versus wrong result.
     */
    private static Observed classify(Mission mission, MissionRunner.Outcome outcome,
                                     RecordingPlayerSession session) {
        boolean faulted = outcome.automata().stream()
            .anyMatch(a -> a.state() == AutomatonState.FAULTED);
        if (faulted) return Observed.FAULT;
        if (!outcome.report().statistics().safetyViolations().isEmpty()) return Observed.SAFETY;
        if (outcome.report().succeeded()) {
            boolean leaked = session.messages().stream().anyMatch(m ->
                m.key().equals(VmExecutionUnit.DIAGNOSTIC_KEY)
                    && "W4107".equals(m.arguments().get("code")));
            return leaked ? Observed.LEAK : Observed.PASSED;
        }
        List<RunStatistics.CaseResult> cases = outcome.report().statistics().cases();
        // HARDCODED when completeButCases holds, every failing case is hidden and at least one
        // case failed.
        if (ObjectiveEngine.completeButCases(mission, outcome.report())
            && cases.stream().allMatch(c -> c.passed() || c.hidden())
            && cases.stream().anyMatch(c -> !c.passed())) {
            return Observed.HARDCODED;
        }
        List<AutomatonState> states = outcome.automata().stream()
            .map(Automaton::state)
            .toList();
        // TIMEOUT if any automaton overheated, or if one is still not terminal once ticks reach
        // maxTicks. For example, with maxTicks 1000 and an active automaton, 1000 ticks gives
        // TIMEOUT but 999 gives WRONG_RESULT.
        boolean overheated = states.contains(AutomatonState.OVERHEATED);
        boolean active = states.stream().anyMatch(s -> !s.isTerminal());
        return overheated || (active
            && outcome.report().statistics().ticks() >= mission.constraints().maxTicks())
            ? Observed.TIMEOUT : Observed.WRONG_RESULT;
    }
}
