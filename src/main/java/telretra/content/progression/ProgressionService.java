package telretra.content.progression;

import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import telretra.content.ContentId;
import telretra.content.model.ContentReference;
import telretra.content.model.Mission;
import telretra.content.objective.MissionReport;

/**
 * The one place progress changes: completions, attempts and hints go through here.
 *
 * <p>Stars accumulate and bests keep their minima across completions; unlocks are granted only on
 * success; an attempt is charged on every failure. Every method returns progress with the session
 * it was handed.
 */
public final class ProgressionService {

	private ProgressionService() {
	}

	/**
	 * The progress after a graded attempt.
	 *
	 * @param before the progress entering the attempt
	 * @param mission the mission attempted
	 * @param report the report graded against {@code mission}
	 * @throws IllegalArgumentException when the report is of another mission
	 */
	public static PlayerProgress apply(final PlayerProgress before, final Mission mission, final MissionReport report) {
		// Grading one mission's report into another mission's record would corrupt its stars and
		// bests.
		if (!report.mission().equals(mission.id())) {
			throw new IllegalArgumentException(
					"Report of " + report.mission() + " applied to mission " + mission.id()
			);
		}
		final var was = before.of(mission.id());
		// Working copies leave the before value untouched.
		var stars = new TreeSet<>(was.stars());
		var bestCycles = was.bestCycles();
		var bestTicks = was.bestTicks();
		// The unlock set must use the spelling comparator, like every other unlock set in
		// progress.
		final var unlocked = new TreeSet<>(PlayerProgress.BY_SPELLING);
		unlocked.addAll(before.unlocked());
		if (report.succeeded()) {
			stars.addAll(report.starsEarned());
			// The first completion records its statistics; later ones keep the minimum.
			final var first = !before.completed(mission.id());
			bestCycles = first ? report.statistics().cycles() : Math.min(bestCycles, report.statistics().cycles());
			bestTicks = first ? report.statistics().ticks() : Math.min(bestTicks, report.statistics().ticks());
			// Unlocks are granted only on success; the mission's own reference is what marks it
			// completed.
			unlocked.addAll(mission.unlocks());
			unlocked.add(ContentReference.mission(mission.id()));
		}
		final var missions = new TreeMap<>(before.missions());
		// Only a failure charges an attempt: 2 attempts plus a failure makes 3, while a success
		// stays at 2.
		final var attempts = report.succeeded() ? was.attempts() : was.attempts() + 1;
		missions.put(
				mission.id(),
				PlayerProgress.MissionRecord.of(stars, attempts, was.hintsUsed(), bestCycles, bestTicks)
		);
		// The session passes through unchanged.
		return new PlayerProgress(before.startingLevel(), unlocked, missions, before.session());
	}

	/** Charges one attempt on {@code mission}, leaving everything else as it was. */
	public static PlayerProgress attempted(final PlayerProgress before, final ContentId mission) {
		final var was = before.of(mission);
		final var missions = new TreeMap<>(before.missions());
		missions.put(mission, PlayerProgress.MissionRecord.of(
				was.stars(), was.attempts() + 1, was.hintsUsed(), was.bestCycles(), was.bestTicks()
		));
		return new PlayerProgress(before.startingLevel(), before.unlocked(), missions, before.session());
	}

	/** Records one hint read for {@code mission}. */
	public static PlayerProgress hintUsed(final PlayerProgress before, final ContentId mission) {
		final var was = before.of(mission);
		final var missions = new TreeMap<>(before.missions());
		missions.put(mission, PlayerProgress.MissionRecord.of(
				was.stars(), was.attempts(), was.hintsUsed() + 1, was.bestCycles(), was.bestTicks()
		));
		return new PlayerProgress(before.startingLevel(), before.unlocked(), missions, before.session());
	}

	/** Whether every requirement of {@code mission} is unlocked. */
	public static boolean available(final PlayerProgress progress, final Mission mission) {
		// A mission with no requirements is always available.
		return progress.unlocked().containsAll(mission.requires());
	}

	/** What {@code after} unlocks that {@code before} didn't, in canonical order. */
	public static SortedSet<ContentReference> firstUnlocks(final PlayerProgress before, final PlayerProgress after) {
		final var fresh = new TreeSet<>(PlayerProgress.BY_SPELLING);
		fresh.addAll(after.unlocked());
		// Removal matches by spelling, because both sets order by BY_SPELLING.
		fresh.removeAll(before.unlocked());
		return fresh;
	}

}
