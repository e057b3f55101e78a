package telretra.content.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.i18n.MessageKey;

/**
 * One mission: where it sits in the story, the arena and bots it is played
 * with, what it asks for and how its solutions are tested.
 *
 * @param act the act, from 1
 * @param chapter the chapter within the act
 * @param order the place within the chapter
 * @param requires what must be done before the mission opens
 * @param unlocks what finishing it opens
 * @param languageProfile the language profile the bots' programs compile under
 * @param bots the bots of the mission, the first one driven by the player
 * @param stars the optional achievements of a solution
 * @param tests the reference solution and the anti-solutions it is checked with
 * @param hints the hints, in the order they are revealed
 * @param variants the inputs the solution is run on; never empty
 * @param sideStep the mission this one is a side-step to, or none
 * @param curriculum the curriculum notions it teaches
 */
public record Mission(
        int schemaVersion,
        ContentId id,
        int act,
        int chapter,
        int order,
        Type type,
        MessageKey title,
        MessageKey brief,
        List<ContentReference> requires,
        List<ContentReference> unlocks,
        ContentId languageProfile,
        ArenaReference arena,
        List<Bot> bots,
        List<Objective> objectives,
        Constraints constraints,
        List<Star> stars,
        Tests tests,
        List<MessageKey> hints,
        List<Variant> variants,
        @Nullable ContentId sideStep,
        List<String> curriculum) {

    public static final int CURRENT_SCHEMA_VERSION = 1;

    public Mission {
        requires = List.copyOf(requires);
        unlocks = List.copyOf(unlocks);
        bots = List.copyOf(bots);
        objectives = List.copyOf(objectives);
        stars = List.copyOf(stars);
        hints = List.copyOf(hints);
        variants = List.copyOf(variants);
        curriculum = List.copyOf(curriculum);
    }

    /** The arena a variant is played on: its own, else the mission's. */
    public ContentId arenaOf(Variant variant) {
        ContentId own = variant.arena();
        return own != null ? own : arena.template();
    }

    /** What a mission is about. */
    public enum Type {
        /** Build something in the arena. */
        CONSTRUCTION,
        /** Gather or move items. */
        LOGISTICS,
        /** Fix a program that does not work. */
        DEBUGGING,
        /** Make a working program cheaper. */
        OPTIMISATION,
        /** Write functions judged by their tests. */
        ALGORITHM,
        /** The closing test of an act. */
        EXAMINATION;

        public static Type fromJson(String name) {
            return valueOf(name.toUpperCase(Locale.ROOT));
        }
    }

    /**
     * The arena of the mission.
     *
     * @param template the arena id
     * @param instanced whether each player gets an arena of their own
     * @param resetOnRetry whether the arena is rebuilt before each attempt
     */
    public record ArenaReference(ContentId template, boolean instanced, boolean resetOnRetry) {
    }

    /**
     * A bot of the mission.
     *
     * @param type the automaton it is
     * @param entry the source file its program starts from
     * @param cpuTier its CPU tier
     * @param ramKib its RAM in KiB
     * @param inventory what it carries when it spawns
     * @param start the file its editor opens with, relative to the content root, or none
     * @param spawn the arena spawn point it appears at
     */
    public record Bot(ContentId type, String entry, int cpuTier, int ramKib, Map<ContentId, Integer> inventory,
            @Nullable String start, String spawn) {

        public Bot {
            inventory = Collections.unmodifiableMap(new LinkedHashMap<>(inventory));
        }
    }

    /**
     * Limits of a run.
     *
     * @param maxTicks the ticks a run may last
     * @param forbiddenRegions regions the bots must not enter
     * @param protectedRegions regions whose blocks must not change
     */
    public record Constraints(int maxTicks, List<String> forbiddenRegions, List<String> protectedRegions) {

        public Constraints {
            forbiddenRegions = List.copyOf(forbiddenRegions);
            protectedRegions = List.copyOf(protectedRegions);
        }
    }

    /** An optional achievement of a solution, earned when its condition holds. */
    public record Star(String id, StarCondition condition) {
    }

    /**
     * The solutions a mission is checked with.
     *
     * @param reference the file of the reference solution
     * @param anti the wrong solutions the mission must reject
     */
    public record Tests(String reference, List<AntiSolution> anti) {

        public Tests {
            anti = List.copyOf(anti);
        }
    }

    /**
     * A wrong solution and why it must fail.
     *
     * @param file its source, relative to the content root
     * @param reason how it must fail
     * @param code the diagnostic id a compile error must report, or none
     * @param note an author's note
     * @param explanation the key of the explanation shown to the player, or none
     */
    public record AntiSolution(String file, AntiSolutionReason reason, @Nullable String code, String note,
            @Nullable MessageKey explanation) {
    }

    /** How an anti-solution fails. */
    public enum AntiSolutionReason {
        COMPILE_ERROR,
        WRONG_RESULT,
        OFF_BY_ONE,
        SAFETY,
        UNDEFINED_BEHAVIOUR,
        TIMEOUT,
        LEAK,
        HARDCODED,
        WRONG_COMPLEXITY;

        public String jsonName() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static AntiSolutionReason fromJson(String name) {
            return valueOf(name.toUpperCase(Locale.ROOT));
        }
    }

    /**
     * One input the solution is run on.
     *
     * @param stdin the console input lines
     * @param expected the console output lines it must give, or none
     * @param hidden whether the player sees it
     * @param arena the arena it is played on instead of the mission's, or none
     */
    public record Variant(String id, List<String> stdin, @Nullable List<String> expected, boolean hidden,
            @Nullable ContentId arena) {

        public static final Variant DEFAULT = new Variant("default", List.of(), null, false, null);

        public Variant {
            stdin = List.copyOf(stdin);
            expected = expected == null ? null : List.copyOf(expected);
        }
    }
}
