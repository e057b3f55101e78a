package telretra.content.progression;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.content.model.ContentReference;
import telretra.content.world.BlockPos;

/**
 * Everything the game remembers about its player, as one immutable value: the starting level,
 * what is unlocked, how each mission has gone, and whether a mission is in flight.
 *
 * <p>{@link #of} constructs progress without a session; {@link #withSession} attaches one.
 *
 * <p>Unlocks are {@linkplain ContentReference} sets because there is more than one kind of unlock —
 * missions and codex files among them. Sorted copies keep iteration order deterministic.
 *
 * @param startingLevel the starting level (default {@value #NOVICE})
 * @param unlocked everything currently unlocked — missions and codex files alike
 * @param missions the per-mission records
 * @param session the in-flight mission, if any
 */
public record PlayerProgress(
		String startingLevel,
		SortedSet<ContentReference> unlocked,
		SortedMap<ContentId, MissionRecord> missions,
		@Nullable Session session
) {

	/** The default starting level. */
	public static final String NOVICE = "novice";

	/** One canonical order for unlocks: the textual {@linkplain ContentReference#toString spelling}. */
	static final Comparator<ContentReference> BY_SPELLING = Comparator.comparing(ContentReference::toString);

	/**
	 * The compact constructor re-sorts by spelling whatever comparator the caller's set used.
	 * References with the same spelling therefore collapse to one, and iteration and equality stay
	 * canonical.
	 */
	public PlayerProgress {
		final var unlockedCopy = new TreeSet<>(BY_SPELLING);
		unlockedCopy.addAll(unlocked);
		unlocked = Collections.unmodifiableSortedSet(unlockedCopy);
		// Missions are kept in ContentId natural order, and the copy detaches the record from the
		// caller's map.
		final var missionsCopy = new TreeMap<ContentId, MissionRecord>();
		missionsCopy.putAll(missions);
		missions = Collections.unmodifiableSortedMap(missionsCopy);
	}

	/** Canonical progress over the unlocks and mission records (no session). */
	public static PlayerProgress of(
			final String startingLevel,
			final Set<ContentReference> unlocked,
			final Map<ContentId, MissionRecord> missions
	) {
		// The set is sorted here as well, but the constructor still makes its own copy.
		final var sorted = new TreeSet<>(BY_SPELLING);
		sorted.addAll(unlocked);
		return new PlayerProgress(startingLevel, sorted, new TreeMap<>(missions), null);
	}

	/** A fresh player in the novice level, nothing unlocked. */
	public static PlayerProgress empty() {
		return of(NOVICE, Set.of(), Map.of());
	}

	/** This progress with the given in-flight session attached. */
	public PlayerProgress withSession(final @Nullable Session session) {
		// The existing collections are already unmodifiable copies, so they can be shared.
		return new PlayerProgress(startingLevel, unlocked, missions, session);
	}

	/** Whether {@code mission} is finished (its mission reference is unlocked). */
	public boolean completed(final ContentId mission) {
		// Completion is recorded as a mission reference among the unlocks, not in the mission
		// record.
		return this.unlocked.contains(ContentReference.mission(mission));
	}

	/** The record for {@code mission} (zeros/none when untouched). */
	public MissionRecord of(final ContentId mission) {
		// An untouched mission gets the shared zero record, which is not stored in the map.
		return this.missions.getOrDefault(mission, MissionRecord.none());
	}

	/**
	 * A mission in flight.
	 *
	 * @param mission which mission
	 * @param origin where the mission started
	 * @param startTick the world time at entry
	 */
	public record Session(ContentId mission, BlockPos origin, long startTick) {
	}

	/**
	 * Standing on one mission.
	 *
	 * @param stars star ids earned so far
	 * @param attempts attempts charged so far; drives the hint offers
	 * @param hintsUsed hints read for this mission
	 * @param bestCycles fewest cycles to success ({@code 0} = never completed)
	 * @param bestTicks fewest ticks to success
	 */
	public record MissionRecord(
			SortedSet<String> stars,
			int attempts,
			int hintsUsed,
			long bestCycles,
			long bestTicks
	) {

		/**
		 * A single shared instance works because the record is immutable.
		 */
		private static final MissionRecord NONE =
				new MissionRecord(Collections.emptySortedSet(), 0, 0, 0L, 0L);

		/**
		 * Stars are re-copied into natural order and wrapped unmodifiable, whatever set the caller
		 * passed.
		 */
		public MissionRecord {
			final var copy = new TreeSet<String>();
			copy.addAll(stars);
			stars = Collections.unmodifiableSortedSet(copy);
		}

		/** Canonical record over a star set. */
		public static MissionRecord of(
				final Set<String> stars,
				final int attempts,
				final int hintsUsed,
				final long bestCycles,
				final long bestTicks
		) {
			return new MissionRecord(new TreeSet<>(stars), attempts, hintsUsed, bestCycles, bestTicks);
		}

		/** The untouched record. */
		public static MissionRecord none() {
			return NONE;
		}
	}
}
