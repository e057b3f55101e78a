package telretra.common.mission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import telretra.content.model.Arena;
import telretra.content.model.Mission;
import telretra.content.objective.MissionReport;
import telretra.content.objective.ObjectiveEngine;
import telretra.content.objective.RunStatistics;
import telretra.content.objective.TargetResolver;
import telretra.content.runtime.AutomatonState;
import telretra.content.world.BlockPos;
import telretra.content.world.Region;
import telretra.content.world.WorldSnapshot;

/**
 * The mutable part of a running mission: which live variant is played, and the safety
 * violations observed since it began. The report comes from the {@link ObjectiveEngine};
 * {@link #evaluate} turns it into a verdict.
 */
public final class MissionRun {
	/** How a run stands after an evaluation. */
	public enum Verdict { RUNNING, SUCCESS, FAILURE, MAX_TICKS }

	/** The engine's report plus the verdict read from it. */
	public record Outcome(Verdict verdict, MissionReport report) {
		/**
		 * A copy re-evaluated with the deferred cases folded in. A SUCCESS the folded report
		 * contradicts turns FAILURE.
		 */
		public Outcome withCases(Mission mission, List<RunStatistics.CaseResult> cases) {
			MissionReport folded = ObjectiveEngine.withCases(mission, report, cases);
			// Folding cases can only turn SUCCESS into FAILURE; RUNNING, MAX_TICKS and FAILURE
			// pass through, and no verdict is raised to SUCCESS here.
			return new Outcome(
				verdict == Verdict.SUCCESS && !folded.succeeded() ? Verdict.FAILURE : verdict, folded);
		}

		/**
		 * A copy with the hidden variants' verdicts appended; any failed one makes the outcome FAILURE.
		 */
		public Outcome withHiddenVariants(List<MissionReport.VariantVerdict> hidden) {
			// allMatch is true on an empty list, so with no hidden variants the verdict and the
			// succeeded flag stay as they were.
			boolean allPassed = hidden.stream().allMatch(MissionReport.VariantVerdict::succeeded);
			var verdicts = new ArrayList<>(report.variants());
			verdicts.addAll(hidden);
			MissionReport folded = new MissionReport(report.mission(), report.objectives(), report.stars(),
				report.statistics(), report.succeeded() && allPassed, verdicts);
			// Any failed hidden variant forces FAILURE, even from RUNNING or MAX_TICKS.
			return new Outcome(allPassed ? verdict : Verdict.FAILURE, folded);
		}
	}

	private final Mission mission;
	private final Mission.Variant variant;
	private final ObjectiveEngine engine;
	private final Region bounds;
	/** Forbidden regions resolved once against the arena; names the arena lacks are dropped. */
	private final List<Map.Entry<String, Region>> forbidden;
	private final int sourceLines;
	private final Set<String> usedFeatures;
	private final List<RunStatistics.SafetyViolation> violations = new ArrayList<>();

	public MissionRun(Mission mission, Arena arena, TargetResolver targets, int sourceLines, Set<String> usedFeatures) {
		this.mission = mission;
		this.variant = liveVariant(mission);
		this.engine = new ObjectiveEngine(mission, arena, targets);
		this.bounds = arena.bounds();
		this.forbidden = mission.constraints().forbiddenRegions().stream()
			.map(name -> Map.entry(name, arena.region(name)))
			.filter(entry -> entry.getValue().isPresent())
			.map(entry -> Map.entry(entry.getKey(), entry.getValue().orElseThrow()))
			.toList();
		this.sourceLines = sourceLines;
		this.usedFeatures = Set.copyOf(usedFeatures);
	}

	/** Records a violation per forbidden region the position is inside; the new entries' names. */
	public List<String> observe(long ticks, long entityId, BlockPos position) {
		List<String> entered = new ArrayList<>();
		for (var entry : forbidden) {
			if (!entry.getValue().contains(position)) {
				continue;
			}
			String name = entry.getKey();
			// All three observers share one violation list and match on region name, so a name
			// counts as new only on its first violation of any kind; the check must run before the
			// add below.
			if (violations.stream().noneMatch(violation -> violation.region().equals(name))) {
				entered.add(name);
			}
			// A violation is recorded on every call while inside, not only on entry; each is
			// stamped ticks - 1, as in the other observers.
			violations.add(new RunStatistics.SafetyViolation(ticks - 1, entityId, name));
		}
		return entered;
	}

	/** Records a violation per protected region changed against the baseline; the new names. */
	public List<String> observeProtected(long ticks, long entityId, WorldSnapshot snapshot) {
		List<String> changed = new ArrayList<>();
		for (String name : engine.protectedChanges(snapshot)) {
			if (violations.stream().noneMatch(v -> v.region().equals(name))) {
				changed.add(name);
			}
			violations.add(new RunStatistics.SafetyViolation(ticks - 1, entityId, name));
		}
		return changed;
	}

	/**
	 * Records an "area" violation when the position lies outside the arena bounds; the name is
	 * returned only for the first such violation of the run.
	 */
	public Optional<String> observePlacement(long ticks, long entityId, BlockPos position) {
		if (bounds.contains(position)) {
			return Optional.empty();
		}
		// Checked before the add, which would otherwise make this one never first.
		boolean first = violations.stream().noneMatch(violation -> violation.region().equals("area"));
		violations.add(new RunStatistics.SafetyViolation(ticks - 1, entityId, "area"));
		return first ? Optional.of("area") : Optional.empty();
	}

	public List<RunStatistics.SafetyViolation> violations() {
		return List.copyOf(violations);
	}

	public boolean hasViolations() {
		return !violations.isEmpty();
	}

	/** The region of the earliest recorded violation, if any. */
	public Optional<String> firstViolationRegion() {
		// Violations keep insertion order, so index 0 is the earliest observed.
		return violations.isEmpty() ? Optional.empty() : Optional.of(violations.get(0).region());
	}

	/** The first non-hidden variant, or the default when there is none. */
	public static Mission.Variant liveVariant(Mission mission) {
		// Variant order decides which one is live; with every variant hidden, DEFAULT is played.
		return mission.variants().stream().filter(variant -> !variant.hidden()).findFirst().orElse(Mission.Variant.DEFAULT);
	}

	/** Evaluates without a memory reading (peak 0). */
	public Outcome evaluate(WorldSnapshot snapshot, long cycles, long ticks, AutomatonState state, String console) {
		return evaluate(snapshot, cycles, 0, ticks, state, console);
	}

	public Outcome evaluate(WorldSnapshot snapshot, long cycles, long memoryPeakBytes, long ticks, AutomatonState state, String console) {
		var statistics = new RunStatistics(cycles, memoryPeakBytes, ticks,
			state == AutomatonState.FAULTED ? 1 : 0, sourceLines, usedFeatures, violations, List.of(console));
		MissionReport report = engine.evaluate(snapshot, statistics, variant);
		Verdict verdict;
		// The order settles ties: any violation fails even a completed mission, completion wins
		// over a terminal state or the tick limit in the same evaluation, and the limit is checked
		// last. Cases are left out here and folded in later by Outcome.withCases.
		if (!violations.isEmpty()) {
			verdict = Verdict.FAILURE;
		} else if (ObjectiveEngine.completeButCases(mission, report)) {
			verdict = Verdict.SUCCESS;
		} else if (state.isTerminal()) {
			// A finished program that did not complete the mission fails at once.
			verdict = Verdict.FAILURE;
		} else if (ticks >= mission.constraints().maxTicks()) {
			// Reached at ticks equal to the limit: maxTicks 1200 gives MAX_TICKS from tick 1200
			// on, and a limit of 0 stops any incomplete, non-terminal run at once.
			verdict = Verdict.MAX_TICKS;
		} else {
			verdict = Verdict.RUNNING;
		}
		return new Outcome(verdict, report);
	}
}
