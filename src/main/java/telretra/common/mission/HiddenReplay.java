/*
 * Runs a replay on a worker thread and, once it has finished, merges the replay's case results and
 * hidden-variant verdicts into the live outcome. start submits the replay, and poll returns empty
 * until the future completes. If the replay throws, a substitute result that marks every case as
 * not run is folded in its place. After cancel, poll never yields an outcome.
 */
package telretra.common.mission;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import telretra.common.TelretraMod;
import telretra.content.model.Mission;
import telretra.content.objective.MissionReport;
import telretra.content.objective.RunStatistics;
import telretra.content.sim.MissionRunner;

/** Replays the hidden variants on a worker and folds their verdicts into the live outcome. */
final class HiddenReplay {
	private final Mission mission;
	private final MissionRun.Outcome live;
	private final List<Mission.Variant> hidden;
	private final Future<Result> result;

	record Result(List<RunStatistics.CaseResult> cases, List<MissionReport.VariantVerdict> verdicts) {
		Result {
			cases = List.copyOf(cases);
			verdicts = List.copyOf(verdicts);
		}
	}

	HiddenReplay(Mission mission, MissionRun.Outcome live, List<Mission.Variant> hidden, Future<Result> result) {
		this.mission = mission;
		this.live = live;
		// The copy is read only when the replay fails, to build one verdict per hidden variant.
		this.hidden = List.copyOf(hidden);
		this.result = result;
	}

	static HiddenReplay start(ExecutorService worker, Mission mission,
			MissionRun.Outcome live, List<Mission.Variant> hidden, Callable<Result> replay) {
		return new HiddenReplay(mission, live, hidden, worker.submit(replay));
	}

	/** The folded verdict once the replay has finished, empty while it runs. */
	Optional<MissionRun.Outcome> poll() {
		// A cancelled future also reports done, so this check keeps get from throwing
		// CancellationException.
		if (!result.isDone() || result.isCancelled()) {
			return Optional.empty();
		}
		try {
			return Optional.of(fold(result.get()));
		} catch (ExecutionException e) {
			TelretraMod.LOGGER.warn("Mission {}: hidden replay failed, every case and hidden variant counted as failed",
				live.report().mission(), e.getCause());
			// The substitute result goes through the same fold as a real one.
			return Optional.of(fold(new Result(MissionRunner.failedCases(mission, "not run (the replay failed)"),
				hidden.stream().map(variant -> new MissionReport.VariantVerdict(variant.id(), true, false)).toList())));
		} catch (InterruptedException e) {
			// Restoring the interrupt flag keeps it visible to the caller while poll reports no
			// outcome yet.
			Thread.currentThread().interrupt();
			return Optional.empty();
		}
	}

	private MissionRun.Outcome fold(Result replayed) {
		// The replayed cases are folded in first, then the hidden variants' verdicts.
		return live.withCases(mission, replayed.cases()).withHiddenVariants(replayed.verdicts());
	}

	void cancel() {
		// Passing true interrupts the worker if the replay is already running.
		result.cancel(true);
	}
}
