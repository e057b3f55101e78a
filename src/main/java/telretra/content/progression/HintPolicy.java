package telretra.content.progression;

import java.util.OptionalInt;

import telretra.content.ContentId;

/**
 * Hints on the player's terms: offered after repeated attempts, read one at a time.
 */
public final class HintPolicy {

	/** Attempts before the hint offer appears. */
	public static final int OFFER_AFTER = 3;

	/** Attempts before the side-step branch offers itself. */
	public static final int SIDE_STEP_AFTER = 5;

	private HintPolicy() {
	}

	/**
	 * The next hint a player may read, as an index into the mission's hint list; empty once they
	 * have read them all.
	 */
	public static OptionalInt next(final PlayerProgress.MissionRecord record, final int hintCount) {
		// hintsUsed doubles as the next index. With 2 hints: 0 gives index 0, 1 gives index 1, 2
		// gives empty. A hint count of 0 always gives empty.
		return record.hintsUsed() < hintCount ? OptionalInt.of(record.hintsUsed()) : OptionalInt.empty();
	}

	/** Whether a hint is offered (after {@link #OFFER_AFTER} attempts, while hints remain). */
	public static boolean offers(final PlayerProgress.MissionRecord record, final int hintCount) {
		// The offer first appears once 3 attempts have been charged and stops when every hint has
		// been read.
		return record.attempts() >= OFFER_AFTER && next(record, hintCount).isPresent();
	}

	/** Whether a mission's side-step is on offer yet (after {@link #SIDE_STEP_AFTER} attempts). */
	public static boolean sideStepUnlocked(final PlayerProgress progress, final ContentId mission) {
		// An untouched mission reads as zero attempts, so its side-step stays locked.
		return progress.of(mission).attempts() >= SIDE_STEP_AFTER;
	}

}
