/*
 * Grades one mission run by checking each of the mission's objectives against the final world
 * snapshot and the run statistics, then deriving completion and star outcomes from those results.
 * The public evaluate builds per-objective outcomes in mission order, marks the run complete only
 * when it is safe, within the tick limit and every outcome is satisfied, and attaches one variant
 * verdict. Function-test objectives stay PENDING until withCases merges case results into the
 * statistics and regrades completion and stars. protectedChanges separately compares the protected
 * regions with the arena's embedded layout. Instance fields are fixed at construction and nothing
 * is kept between calls.
 */
package telretra.content.objective;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.content.model.Arena;
import telretra.content.model.Mission;
import telretra.content.model.Objective;
import telretra.content.model.StarCondition;
import telretra.content.world.BlockPattern;
import telretra.content.world.Region;
import telretra.content.world.WorldSnapshot;

/**
 * Converts {@link Objective} acceptance checks into a {@link MissionReport}, optionally under a
 * variant.
 *
 * <p>The engine receives the final world snapshot and holds no state between runs.
 *
 * <p>Variants may swap in their own expected console lines. {@code Objective.Invariants} cannot be
 * judged from a snapshot and is {@link ObjectiveState#PENDING} here.
 */
public final class ObjectiveEngine {

  private final Mission mission;
  private final Arena arena;
  /**
   * Used only by regionMatches, where an empty resolution fails the objective rather than
   * throwing.
   */
  private final TargetResolver targets;

  /** Protected regions together with their extent, derived from the arena and constraints. */
  private final List<Map.Entry<String, Region>> protectedRegions;

  /** Pristine embedded layout, kept only when there are protected regions to compare. */
  private final @Nullable BlockPattern initial;

  public ObjectiveEngine(Mission mission, Arena arena, TargetResolver targets) {
    this.mission = mission;
    this.arena = arena;
    this.targets = targets;
    // Protected region names with no matching arena region are dropped here, so protectedChanges
    // can never report them; the list keeps the order of the constraint names.
    this.protectedRegions =
        mission.constraints().protectedRegions().stream()
            .map(name -> Map.entry(name, arena.region(name)))
            .filter(
                entry ->
                    entry.getValue().isPresent())
            .map(entry -> Map.entry(entry.getKey(), entry.getValue().get()))
            .toList();
    // Null when there is nothing to protect or the arena has no embedded layout; in both cases
    // protectedChanges returns an empty list.
    this.initial =
        protectedRegions.isEmpty()
            ? null
            : arena.embeddedLayout().map(Arena.Layout::pattern).orElse(null);
  }

  /** Evaluates the default variant. */
  public MissionReport evaluate(WorldSnapshot snapshot, RunStatistics statistics) {
    return evaluate(snapshot, statistics, Mission.Variant.DEFAULT);
  }

  /**
   * Evaluates one variant. The report carries that variant's verdict. Function-test cases arrive
   * later through {@link #withCases}.
   */
  public MissionReport evaluate(
      WorldSnapshot snapshot, RunStatistics statistics, Mission.Variant variant) {
    var outcomes = new ArrayList<MissionReport.ObjectiveOutcome>();
    // The position i is passed along so outcomes keep mission order and function-test cases can
    // later be matched to their objective by this index.
    for (var i = 0; i < mission.objectives().size(); i++) {
      outcomes.add(evaluate(i, mission.objectives().get(i), snapshot, statistics, variant));
    }

    // Completion needs no safety violations, ticks at or under maxTicks (1200 ticks against a
    // limit of 1000 fails) and all outcomes satisfied; PENDING is not satisfied, so any
    // FunctionTests or Invariants objective keeps this false here.
    var safe = statistics.safetyViolations().isEmpty();
    var inTime = statistics.ticks() <= mission.constraints().maxTicks();
    var complete = safe && inTime && outcomes.stream().allMatch(o -> o.state().isSatisfied());

    // Stars are graded against the complete flag just computed, one outcome per mission star in
    // mission order.
    var stars = new ArrayList<MissionReport.StarOutcome>();
    for (var star : mission.stars()) {
      stars.add(
          new MissionReport.StarOutcome(star.id(), holds(star.condition(), complete, statistics)));
    }

    var report = new MissionReport(mission.id(), outcomes, stars, statistics, complete);
    // The verdict comes from completeButCases, which ignores function-test objectives, so it can
    // be true while the report's complete flag is still false.
    return report.withVariants(
        List.of(
            new MissionReport.VariantVerdict(
                variant.id(), variant.hidden(), completeButCases(mission, report))));
  }

  /** Names the protected regions whose blocks differ from the pristine layout. */
  public List<String> protectedChanges(WorldSnapshot snapshot) {
    if (initial == null) {
      return List.of();
    }
    var changed = new ArrayList<String>();
    for (var region : protectedRegions) {
      // A region counts as changed when any one of its positions holds a block unequal to the
      // pristine layout; the search for that region stops at the first difference.
      if (region.getValue().positions().stream()
          .anyMatch(pos -> !initial.blockAt(pos).equals(snapshot.blockAt(pos)))) {
        changed.add(region.getKey());
      }
    }
    return changed;
  }

  /** Evaluates a star condition. */
  public static boolean holds(
      StarCondition condition, boolean objectivesComplete, RunStatistics statistics) {
    // Composite conditions recurse and short-circuit: And(ObjectivesComplete, CyclesAtMost 500)
    // with 620 cycles yields false.
    return switch (condition) {
      case StarCondition.ObjectivesComplete c -> objectivesComplete;
      case StarCondition.CyclesAtMost c -> statistics.cycles() <= c.limit();
      case StarCondition.UsesFeature c -> statistics.usedFeatures().contains(c.feature());
      case StarCondition.SourceLinesAtMost c -> statistics.sourceLines() <= c.limit();
      case StarCondition.And c ->
          holds(c.left(), objectivesComplete, statistics)
              && holds(c.right(), objectivesComplete, statistics);
      case StarCondition.Or c ->
          holds(c.left(), objectivesComplete, statistics)
              || holds(c.right(), objectivesComplete, statistics);
      case StarCondition.Not c -> !holds(c.operand(), objectivesComplete, statistics);
    };
  }

  private MissionReport.ObjectiveOutcome evaluate(
      int index,
      Objective objective,
      WorldSnapshot snapshot,
      RunStatistics statistics,
      Mission.Variant variant) {
    return switch (objective) {
      case Objective.RegionMatches o -> regionMatches(index, o, snapshot);
      case Objective.ChestContains o -> chestContains(index, o, snapshot);
      // An unknown region fails before any counting; otherwise at least count entities must be
      // found, so 3 found against a count of 2 is satisfied.
      case Objective.EntityPresent o -> {
        var region = arena.region(o.region());
        if (region.isEmpty()) {
          yield failed(index, objective, "Unknown region '" + o.region() + "'");
        }
        var found = snapshot.entitiesIn(region.get(), o.entity()).size();
        yield verdict(
            index,
            objective,
            found >= o.count(),
            found + " of " + o.count() + " " + o.entity() + " in '" + o.region() + "'");
      }
      // Any single matching entity in the region fails this objective.
      case Objective.EntityAbsent o -> {
        var region = arena.region(o.region());
        if (region.isEmpty()) {
          yield failed(index, objective, "Unknown region '" + o.region() + "'");
        }
        var found = snapshot.entitiesIn(region.get(), o.entity()).size();
        yield verdict(
            index,
            objective,
            found == 0,
            found + " " + o.entity() + " in '" + o.region() + "'");
      }
      case Objective.MaxCycles o ->
          verdict(
              index,
              objective,
              statistics.cycles() <= o.cycles(),
              statistics.cycles() + " cycles, limit " + o.cycles());
      // A peak of zero passes any non-negative limit; the detail says so, since zero means the
      // peak was not measured.
      case Objective.MaxMemory o ->
          verdict(
              index,
              objective,
              statistics.memoryPeakBytes() <= o.bytes(),
              (statistics.memoryPeakBytes() == 0
                      ? "memory peak not measured (0 bytes)"
                      : statistics.memoryPeakBytes() + " bytes peak")
                  + ", limit "
                  + o.bytes());
      case Objective.MaxLines o ->
          verdict(
              index,
              objective,
              statistics.sourceLines() <= o.lines(),
              statistics.sourceLines() + " lines, limit " + o.lines());
      // Lists the required features absent from usedFeatures, in the objective's own order, for
      // the failure detail.
      case Objective.RequiredConstructs o -> {
        var missing =
            o.features().stream().filter(f -> !statistics.usedFeatures().contains(f)).toList();
        yield verdict(
            index,
            objective,
            missing.isEmpty(),
            missing.isEmpty() ? "all required features used" : "missing " + missing);
      }
      case Objective.ForbiddenConstructs o -> {
        var used =
            o.features().stream().filter(statistics.usedFeatures()::contains).toList();
        yield verdict(
            index,
            objective,
            used.isEmpty(),
            used.isEmpty() ? "no forbidden feature used" : "used " + used);
      }
      case Objective.NoUndefinedBehaviour o ->
          verdict(
              index,
              objective,
              statistics.undefinedBehaviourCount() == 0,
              statistics.undefinedBehaviourCount() + " undefined behaviour faults");
      case Objective.FunctionTests o -> functionTests(index, o, statistics);
      // Invariants cannot be judged from a snapshot; they need the VM.
      case Objective.Invariants o ->
          new MissionReport.ObjectiveOutcome(
              index, objective, ObjectiveState.PENDING, "invariants need the VM");
      case Objective.ConsoleOutput o -> consoleOutput(index, o, statistics, variant);
      case Objective.BotInventory o -> botInventory(index, o, snapshot);
    };
  }

  /** Sum of the given item held by all entities of the mission's bot types. */
  private MissionReport.ObjectiveOutcome botInventory(
      int index, Objective.BotInventory objective, WorldSnapshot snapshot) {
    // Only the bot types are collected, so every entity of any mission bot type is summed, not
    // just one per bot entry.
    var bots = new java.util.HashSet<ContentId>();
    mission.bots().forEach(bot -> bots.add(bot.type()));
    var total = 0;
    for (var entity : snapshot.entities()) {
      if (bots.contains(entity.type())) {
        // Entities with no inventory add zero rather than failing the objective.
        total +=
            snapshot.inventoryOf(entity.id()).map(held -> held.count(objective.item())).orElse(0);
      }
    }
    return verdict(
        index,
        objective,
        total >= objective.count(),
        total
            + " of "
            + objective.count()
            + " "
            + objective.item()
            + " held by the automata");
  }

  /**
   * Without cases for this objective it is {@link ObjectiveState#PENDING}; otherwise the first
   * failing case decides.
   */
  private static MissionReport.ObjectiveOutcome functionTests(
      int index, Objective.FunctionTests objective, RunStatistics statistics) {
    // Cases are matched by objective index, so an index must equal the objective's position in
    // mission.objectives().
    var cases = statistics.cases().stream().filter(c -> c.objective() == index).toList();
    if (cases.isEmpty()) {
      return new MissionReport.ObjectiveOutcome(
          index,
          objective,
          ObjectiveState.PENDING,
          "function tests of '" + objective.function() + "' not run yet");
    }
    // The first failing case in list order decides; a hidden case reports only its call with the
    // first character dropped and no detail. With four passing cases the detail reads "4 cases
    // passed".
    return cases.stream()
        .filter(result -> !result.passed())
        .findFirst()
        .map(
            result ->
                failed(
                    index,
                    objective,
                    result.hidden()
                        ? "hidden case " + result.call().substring(1)
                        : result.call() + ": " + result.detail()))
        .orElseGet(() -> verdict(index, objective, true, cases.size() + " cases passed"));
  }

  /** Grades a bot's console against the expected output. */
  private static MissionReport.ObjectiveOutcome consoleOutput(
      int index,
      Objective.ConsoleOutput objective,
      RunStatistics statistics,
      Mission.Variant variant) {
    var lines = lines(statistics.console(objective.bot()));
    // A variant's own expected lines replace the objective's whenever the variant supplies them.
    var expected = variant.expected() != null ? variant.expected() : objective.expected();
    return switch (objective.match()) {
      case EXACT -> {
        for (var i = 0; i < Math.max(lines.size(), expected.size()); i++) {
          if (i >= lines.size() || i >= expected.size() || !lines.get(i).equals(expected.get(i))) {
            yield failed(
                index,
                objective,
                "line "
                    + (i + 1)
                    + ": expected "
                    + (i < expected.size() ? quote(expected.get(i)) : "no more lines")
                    + ", got "
                    + (i < lines.size() ? quote(lines.get(i)) : "end of console"));
          }
        }
        // Two empty lists also pass here, reporting "0 lines as expected".
        yield verdict(index, objective, true, expected.size() + " lines as expected");
      }
      case LINES_IN_ORDER -> {
        // Greedy subsequence match, so unrelated lines may sit between expected ones: expected [a,
        // c] against console [a, b, c] ends with next at 2 and passes; on failure the first
        // unmatched expected line is quoted.
        var next = 0;
        for (var line : lines) {
          if (next < expected.size() && line.equals(expected.get(next))) {
            next++;
          }
        }
        yield verdict(
            index,
            objective,
            next == expected.size(),
            next == expected.size()
                ? expected.size() + " lines found in order"
                : "missing " + quote(expected.get(next)));
      }
    };
  }

  /**
   * Splitting with limit -1 keeps empty parts, then only the one empty part made by a trailing
   * newline is removed: "a\nb\n" gives [a, b], while "a\n\n" gives [a, ""]. An empty console gives
   * no lines.
   */
  private static List<String> lines(String console) {
    if (console.isEmpty()) {
      return List.of();
    }
    var lines = new ArrayList<>(List.of(console.split("\n", -1)));
    if (console.endsWith("\n")) {
      lines.removeLast();
    }
    return lines;
  }

  private static String quote(String line) {
    return "'" + line + "'";
  }

  /** Merges function-test case results back into a report and regrades completion and stars. */
  public static MissionReport withCases(
      Mission mission, MissionReport report, List<RunStatistics.CaseResult> cases) {
    // The given cases replace any cases the report's statistics already held.
    var statistics = report.statistics().withCases(cases);
    // Only PENDING FunctionTests outcomes are regraded; other outcomes are kept as they are, and
    // one with no matching case stays PENDING.
    var outcomes =
        report.objectives().stream()
            .map(
                o ->
                    o.state() == ObjectiveState.PENDING
                            && o.objective() instanceof Objective.FunctionTests test
                        ? functionTests(o.index(), test, statistics)
                        : o)
            .toList();
    // Same completion rule as evaluate, now applied to the regraded outcomes.
    var complete =
        statistics.safetyViolations().isEmpty()
            && statistics.ticks() <= mission.constraints().maxTicks()
            && outcomes.stream().allMatch(o -> o.state().isSatisfied());
    var stars = new ArrayList<MissionReport.StarOutcome>();
    for (var star : mission.stars()) {
      stars.add(
          new MissionReport.StarOutcome(star.id(), holds(star.condition(), complete, statistics)));
    }
    // Variant verdicts are carried over unchanged rather than recomputed.
    return new MissionReport(
        report.mission(), outcomes, stars, statistics, complete, report.variants());
  }

  /**
   * True when the run is safe, within the tick limit, and every objective other than function tests
   * is satisfied.
   */
  public static boolean completeButCases(Mission mission, MissionReport report) {
    // FunctionTests objectives count as passing in any state, even FAILED; a PENDING Invariants
    // objective still makes this false.
    return report.statistics().safetyViolations().isEmpty()
        && report.statistics().ticks() <= mission.constraints().maxTicks()
        && report.objectives().stream()
            .allMatch(
                o ->
                    o.state().isSatisfied() || o.objective() instanceof Objective.FunctionTests);
  }

  private MissionReport.ObjectiveOutcome regionMatches(
      int index, Objective.RegionMatches objective, WorldSnapshot snapshot) {
    var region = arena.region(objective.region());
    if (region.isEmpty()) {
      return failed(index, objective, "Unknown region '" + objective.region() + "'");
    }
    var pattern = targets.resolve(objective.target());
    if (pattern.isEmpty()) {
      return failed(index, objective, "Unresolved target '" + objective.target() + "'");
    }
    // Anchoring the pattern at the region's minimum corner must give exactly the arena region,
    // otherwise the sizes differ and the objective fails before any blocks are compared.
    var expected = pattern.get().regionAt(region.get().min());
    if (!expected.equals(region.get())) {
      return failed(
          index,
          objective,
          "Target size "
              + pattern.get().size()
              + " differs from region '"
              + objective.region()
              + "' "
              + region.get());
    }
    // The tolerance is inclusive: 2 mismatching blocks with a tolerance of 2 are satisfied.
    var mismatches = pattern.get().mismatches(snapshot, region.get().min());
    return verdict(
        index,
        objective,
        mismatches <= objective.tolerance(),
        mismatches + " mismatching blocks, tolerance " + objective.tolerance());
  }

  private MissionReport.ObjectiveOutcome chestContains(
      int index, Objective.ChestContains objective, WorldSnapshot snapshot) {
    var region = arena.region(objective.region());
    if (region.isEmpty()) {
      return failed(index, objective, "Unknown region '" + objective.region() + "'");
    }
    // The container is looked up only at the region's minimum corner, whatever the region's size.
    var container = snapshot.containerAt(region.get().min());
    if (container.isEmpty()) {
      return failed(index, objective, "No container at " + region.get().min());
    }
    var missing = new ArrayList<String>();
    // Each wanted item is checked on its own; having 3 of 5 adds "item 3/5" to the shortfall list.
    for (var wanted : objective.items().entrySet()) {
      var have = container.get().count(wanted.getKey());
      if (have < wanted.getValue()) {
        missing.add(wanted.getKey() + " " + have + "/" + wanted.getValue());
      }
    }
    return verdict(
        index,
        objective,
        missing.isEmpty(),
        missing.isEmpty() ? "all items present" : "short of " + missing);
  }

  /**
   * Maps the check onto SATISFIED or FAILED; PENDING outcomes are built directly where needed
   * instead.
   */
  private static MissionReport.ObjectiveOutcome verdict(
      int index, Objective objective, boolean satisfied, String detail) {
    return new MissionReport.ObjectiveOutcome(
        index, objective, satisfied ? ObjectiveState.SATISFIED : ObjectiveState.FAILED, detail);
  }

  private static MissionReport.ObjectiveOutcome failed(
      int index, Objective objective, String detail) {
    return new MissionReport.ObjectiveOutcome(index, objective, ObjectiveState.FAILED, detail);
  }
}
