package telretra.content.sim;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import telretra.content.ContentId;
import telretra.content.exec.VmExecutionUnit;
import telretra.content.model.Arena;
import telretra.content.model.AutomatonDefinition;
import telretra.content.model.Mission;
import telretra.content.model.Objective;
import telretra.content.objective.MissionReport;
import telretra.content.objective.ObjectiveEngine;
import telretra.content.objective.RunStatistics;
import telretra.content.objective.TargetResolver;
import telretra.content.runtime.Automaton;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.AutomatonState;
import telretra.content.runtime.CpuTier;
import telretra.content.runtime.ExecutionUnit;
import telretra.content.runtime.SchedulerConfig;
import telretra.content.runtime.TickReport;
import telretra.content.runtime.TickScheduler;
import telretra.content.world.Inventory;
import telretra.content.world.WorldCommand;
import telretra.lang.api.ApiFunctions;
import telretra.lang.api.generated.BotApi;
import telretra.lang.vm.InvokeResult;
import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.VmStatus;

/**
 * Headless mission execution: world construction from the arena, bot spawning
 * with initial inventory and one program per bot, tick execution, snapshot to
 * snapshot objective evaluation. Runs without any client.
 */
public final class MissionRunner {

    /** Bots arrive without model policy with this many slots. */
    public static final int BOT_INVENTORY_SLOTS = 16;

    /** The mission's resource model: CPU tier and RAM per bot, with sensor
     *  radius and antenna range from the bot type's definition if known. */
    public static AutomatonModel modelOf(Mission.Bot bot,
                                         Map<ContentId, AutomatonDefinition> models) {
        // CPU tier and RAM always come from the mission. Sensor radius and antenna range come from
        // the bot type's definition only when one exists.
        var hardware = AutomatonModel.Hardware.of(
            CpuTier.of(bot.cpuTier()), bot.ramKib());
        var model = models.get(bot.type());
        if (model != null) {
            hardware = new AutomatonModel.Hardware(
                hardware.cpu(), hardware.ramBytes(),
                model.hardware().sensorRadius(), model.hardware().antennaRange());
        }
        return new AutomatonModel(bot.type(), hardware);
    }

    public record Outcome(
        MissionReport report,
        List<TickReport> ticks,
        GridWorld world,
        List<Automaton> automata
    ) {
        public Outcome {
            // These copies keep later additions to the runner's lists out of the outcome.
            ticks = List.copyOf(ticks);
            automata = List.copyOf(automata);
        }
    }

    private final Mission mission;
    private final Arena arena;
    private final TargetResolver targets;
    private final SchedulerConfig config;
    private final Map<ContentId, AutomatonDefinition> models;

    public MissionRunner(
        Mission mission,
        Arena arena,
        TargetResolver targets,
        SchedulerConfig config
    ) {
        this(mission, arena, targets, config, Map.of());
    }

    /** With the world's data-defined bot types: their inventories and model
     *  policies join the mission's CPU tiers and slot limits. */
    public MissionRunner(
        Mission mission,
        Arena arena,
        TargetResolver targets,
        SchedulerConfig config,
        Map<ContentId, AutomatonDefinition> models
    ) {
        this.mission = mission;
        this.arena = arena;
        this.targets = targets;
        this.config = config;
        // The models map is copied, so later changes by the caller do not reach this runner.
        this.models = Map.copyOf(models);
    }

    /** A bot entity's inventory size, per its type's model policy. */
    private int inventorySlots(Mission.Bot bot) {
        var model = models.get(bot.type());
        // A type without a definition gets BOT_INVENTORY_SLOTS, which is 16.
        return model == null ? BOT_INVENTORY_SLOTS : model.inventorySlots();
    }

    /**
     * Runs the mission to an objective verdict or a violation: a violation ends
     * the run. {@code units} supplies one execution unit per bot of the
     * mission, in file order.
     */
    public Outcome run(Function<Mission.Bot, ExecutionUnit> units) {
        return run(units, 0, Set.of());
    }

    /**
     * Like {@link #run(Function)} with the student's source statistics for the
     * statistics conditions, on the mission's default variant.
     */
    public Outcome run(
        Function<Mission.Bot, ExecutionUnit> units,
        int sourceLines,
        Set<String> usedFeatures
    ) {
        return run(units, Mission.Variant.DEFAULT, sourceLines, usedFeatures);
    }

    /**
     * Runs the mission on one of its variants, whose objective alternatives
     * judge the finish. A variant bound to another arena than this runner's
     * is rejected.
     */
    public Outcome run(
        Function<Mission.Bot, ExecutionUnit> units,
        Mission.Variant variant,
        int sourceLines,
        Set<String> usedFeatures
    ) {
        var variantArena = variant.arena();
        // A variant without an arena of its own plays in whatever arena this runner holds.
        if (variantArena != null && !variantArena.equals(arena.id())) {
            throw new IllegalArgumentException("variant " + variant.id()
                + " plays in " + variantArena + ", this runner holds " + arena.id());
        }
        var world = buildWorld();
        var scheduler = new TickScheduler(
            world, world, world, new InMemoryNetworkChannel(), config);

        var automata = new ArrayList<Automaton>();
        var bots = new ArrayList<ExecutionUnit>();
        for (var bot : mission.bots()) {
            // An unknown spawn name throws before any tick runs, even though earlier bots are
            // already registered.
            var spawn = arena.spawn(bot.spawn())
                .orElseThrow(() -> new IllegalArgumentException(
                    "Unknown spawn point '" + bot.spawn() + "'"));
            var entity = world.spawn(
                bot.type(), spawn.position(), spawn.facing(),
                Inventory.of(inventorySlots(bot), bot.inventory()));
            var model = modelOf(bot, models);
            // Units are requested in mission bot order. bots and automata stay index-aligned,
            // which also fixes the order of the consoles list.
            var unit = units.apply(bot);
            bots.add(unit);
            automata.add(scheduler.register(entity.id(), model, unit));
        }

        // The function cases run on forks of the first bot's machine before
        // any tick.
        var cases = !bots.isEmpty()
            && bots.getFirst() instanceof VmExecutionUnit unit
            ? cases(unit) : List.<RunStatistics.CaseResult>of();

        var engine = new ObjectiveEngine(mission, arena, targets);
        var ticks = new ArrayList<TickReport>();
        var violations = new ArrayList<RunStatistics.SafetyViolation>();
        // Forbidden region names the arena does not define are dropped without error.
        var forbidden = mission.constraints().forbiddenRegions().stream()
            .map(name -> Map.entry(name, arena.region(name)))
            .filter(entry -> entry.getValue().isPresent())
            .map(entry -> Map.entry(entry.getKey(), entry.getValue().orElseThrow()))
            .toList();
        final int maxTicks = mission.constraints().maxTicks();
        // Evaluating before the first tick lets an already-satisfied mission finish with zero
        // ticks.
        MissionReport report = engine.evaluate(
            scheduler.snapshotAll(),
            statistics(automata, bots, scheduler, violations, sourceLines,
                usedFeatures, cases), variant);

        // Ticks until the objectives apart from the function cases are met,
        // a violation occurs, no automaton is active or the tick limit is hit.
        while (!ObjectiveEngine.completeButCases(mission, report)
                && violations.isEmpty()
                && scheduler.hasActiveAutomata()
                && scheduler.tick() < maxTicks) {
            // runTick advances scheduler.tick(), so tick() - 1 below names the tick just run.
            // After the first tick, violations record tick 0.
            ticks.add(scheduler.runTick());
            // A block placed outside the arena bounds is an area violation.
            for (var applied : ticks.getLast().commands()) {
                if (applied.command() instanceof WorldCommand.PlaceBlock place
                        && !arena.bounds().contains(place.pos())) {
                    violations.add(new RunStatistics.SafetyViolation(
                        scheduler.tick() - 1, place.actor(), "area"));
                }
            }
            for (var automaton : automata) {
                var entity = world.entity(automaton.entityId());
                if (entity.isEmpty()) {
                    // A bot whose entity has left the world cannot be in a forbidden region.
                    continue;
                }
                for (var region : forbidden) {
                    // Every bot in every forbidden region is recorded, so one tick may add several
                    // violations. The loop then stops.
                    if (region.getValue().contains(entity.get().position())) {
                        violations.add(new RunStatistics.SafetyViolation(
                            scheduler.tick() - 1,
                            automaton.entityId(),
                            region.getKey()));
                    }
                }
            }
            var snapshot = scheduler.snapshotAll();
            // Any change to a protected region is a violation, charged to the
            // first bot.
            for (var region : engine.protectedChanges(snapshot)) {
                violations.add(new RunStatistics.SafetyViolation(
                    scheduler.tick() - 1,
                    automata.getFirst().entityId(),
                    region));
            }
            // The report always includes the violations recorded so far.
            report = engine.evaluate(snapshot,
                statistics(automata, bots, scheduler, violations, sourceLines,
                    usedFeatures, cases), variant);
        }
        return new Outcome(report, ticks, world, automata);
    }

    /**
     * Runs every given variant of the mission in order, each in the arena that
     * {@code arenas} resolves for it; an arena equal to this runner's reuses
     * this runner.
     */
    public List<VariantRun> runVariants(
        List<Mission.Variant> variants,
        BiFunction<Mission.Variant, Mission.Bot, ExecutionUnit> units,
        int sourceLines,
        Set<String> usedFeatures,
        Function<Mission.Variant, Arena> arenas
    ) {
        var runs = new ArrayList<VariantRun>();
        for (var variant : variants) {
            var variantArena = arenas.apply(variant);
            // Any other arena gets a fresh runner with the same mission, targets, config and
            // models.
            var runner = variantArena.equals(arena)
                ? this
                : new MissionRunner(mission, variantArena, targets, config, models);
            // The unit supplier is called per variant, so every variant run has its own units.
            runs.add(new VariantRun(variant, runner.run(
                bot -> units.apply(variant, bot),
                variant, sourceLines, usedFeatures)));
        }
        return List.copyOf(runs);
    }

    /** One variant's own run and outcome, as {@link #runVariants} yields them. */
    public record VariantRun(Mission.Variant variant, Outcome outcome) { }

    /** The summary of a variant run: the first run's report carrying every
     *  run's variant verdict. */
    public static MissionReport summary(List<VariantRun> runs) {
        // runs must not be empty. Each run contributes only the first variant verdict of its
        // report.
        return runs.getFirst().outcome().report().withVariants(
            runs.stream().map(run -> run.outcome().report().variants().getFirst()).toList());
    }

    private GridWorld buildWorld() {
        // An embedded layout takes precedence. Otherwise the world is empty, sized to the arena
        // bounds.
        var layout = arena.embeddedLayout();
        if (layout.isPresent()) {
            return GridWorld.fromPattern(layout.get().pattern());
        }
        return new GridWorld(arena.bounds());
    }

    /** One function-test case of the mission. */
    private record Case(int objective, String function,
                        Objective.FunctionTestCase test, String call, boolean hidden) { }

    private static List<Case> casesOf(Mission mission) {
        var cases = new ArrayList<Case>();
        // i is the objective's position in the mission, carried into every case result.
        for (int i = 0; i < mission.objectives().size(); i++) {
            if (!(mission.objectives().get(i) instanceof Objective.FunctionTests tests)) {
                continue;
            }
            var function = tests.function();
            for (var test : tests.visible()) {
                // A visible case is labelled with its call text, for example "add(2, 3) == 5".
                var call = function + "(" + String.join(", ", test.arguments())
                    + ") == " + test.expected();
                cases.add(new Case(i, function, test, call, false));
            }
            for (int j = 0; j < tests.hidden().size(); j++) {
                // A hidden case is labelled only by its 1-based position, for example "#2", with
                // its arguments and expected value left out.
                cases.add(new Case(i, function, tests.hidden().get(j), "#" + (j + 1), true));
            }
        }
        return cases;
    }

    /**
     * Runs the mission's function test cases, each on a fork of the unit's
     * machine, judged against the case's expected value. A case reaching the
     * bot API does not pass, and the verdict says why.
     */
    public List<RunStatistics.CaseResult> cases(VmExecutionUnit unit) {
        // Every case runs on its own fork of the unit's machine.
        return casesOf(mission).stream().map(test -> runCase(unit.vm(), test)).toList();
    }

    /** Every case failing with {@code detail}: when the program never reaches
     *  its functions, the verdict still lists their tests. */
    public static List<RunStatistics.CaseResult> failedCases(Mission mission, String detail) {
        return casesOf(mission).stream().map(c ->
            new RunStatistics.CaseResult(c.objective(), c.call(), c.hidden(), false, detail)).toList();
    }

    private RunStatistics.CaseResult runCase(VirtualMachine vm, Case test) {
        int objective = test.objective();
        var function = test.function();
        var call = test.call();
        boolean hidden = test.hidden();
        var arguments = test.test().arguments().stream()
            .mapToLong(MissionRunner::caseValue).toArray();
        long expected = caseValue(test.test().expected());

        var info = vm.program().findFunction(function);
        String detail;
        // Names with the __telretra_ prefix are reported as absent, just like unknown functions.
        if (info == null || function.startsWith("__telretra_")) {
            detail = "no function " + function;
        } else if (info.parameterCount() != arguments.length) {
            detail = function + " takes " + info.parameterCount()
                + " arguments, not " + arguments.length;
        } else if (vm.status() != VmStatus.RUNNING) {
            // A machine that is not running is not invoked; report its
            // fault or status instead.
            var fault = vm.fault();
            detail = fault == null ? "the program is " + vm.status()
                : "faults with " + fault.code().id();
        } else {
            var fork = vm.fork();
            long budget = caseBudget();
            switch (fork.invoke(function, budget, arguments)) {
                case InvokeResult.Returned returned -> {
                    if (returned.value() == expected) {
                        return new RunStatistics.CaseResult(objective, call, hidden, true, "passed");
                    }
                    // A hidden case never shows the value it returned.
                    detail = hidden ? "returned another value" : "returned " + returned.value();
                }
                case InvokeResult.Faulted faulted ->
                    detail = "faults with " + faulted.fault().code().id();
                case InvokeResult.Stopped stopped -> detail = switch (stopped.status()) {
                    // A stop while RUNNING means the budget ran out before a return.
                    case RUNNING -> "does not return within " + budget + " cycles";
                    case SUSPENDED -> callsBot(fork) ? "calls a bot function"
                        : "does not return (suspends)";
                    case HALTED -> "calls exit";
                    case FAULTED -> "faults";
                };
            }
        }
        return new RunStatistics.CaseResult(objective, call, hidden, false, detail);
    }

    /** True when the suspended machine's pending syscall is a bot API
     *  function other than {@code BotApi.BOT_READ_INT}. */
    private static boolean callsBot(VirtualMachine vm) {
        var program = vm.program();
        // The code word after pc is used as the pending call's index into the syscall table.
        var name = program.syscalls().get(program.code()[vm.pc() + 1]).name();
        // BOT_READ_INT is excluded, so a suspend on it reports "does not return (suspends)".
        return !name.equals(BotApi.BOT_READ_INT.name())
            && ApiFunctions.ALL.stream().anyMatch(info -> info.name().equals(name));
    }

    /** A quoted case value as an integer; a value that does not parse is
     *  rejected, naming the pack validator as the check that should have
     *  caught it. */
    private static long caseValue(String literal) {
        return Objective.FunctionTestCase.value(literal)
            .orElseThrow(() -> new IllegalArgumentException(
                "'" + literal + "' is no case value (PackValidator)"));
    }

    /** The cycle budget of each case: the mission's cycle limit objective,
     *  else the first bot's cycles per tick over the mission's tick limit. */
    private long caseBudget() {
        // The first MaxCycles objective wins.
        for (var objective : mission.objectives()) {
            if (objective instanceof Objective.MaxCycles max) {
                return max.cycles();
            }
        }
        // Example: 1000 cycles per tick over a 500-tick limit give each case 500000 cycles. This
        // throws when the mission has no bots.
        return CpuTier.of(mission.bots().getFirst().cpuTier()).cyclesPerTick()
            * mission.constraints().maxTicks();
    }

    private static RunStatistics statistics(
        List<Automaton> automata,
        List<ExecutionUnit> bots,
        TickScheduler scheduler,
        List<RunStatistics.SafetyViolation> violations,
        int sourceLines,
        Set<String> usedFeatures,
        List<RunStatistics.CaseResult> cases
    ) {
        long cycles = 0;
        int faults = 0;
        for (var automaton : automata) {
            // Cycles are summed over every automaton, while memory below is the peak of a single
            // unit.
            cycles += automaton.totalCycles();
            if (automaton.state() == AutomatonState.FAULTED) {
                faults++;
            }
        }
        var consoles = new ArrayList<String>();
        long memoryPeak = 0;
        for (var unit : bots) {
            // Units without a machine contribute an empty console.
            consoles.add(unit instanceof VmExecutionUnit vm
                ? vm.vm().consoleOutput() : "");
            memoryPeak = Math.max(memoryPeak, unit.peakMemoryBytes());
        }
        return new RunStatistics(
            cycles, memoryPeak, scheduler.tick(), faults,
            sourceLines, usedFeatures, violations, consoles, cases);
    }
}
