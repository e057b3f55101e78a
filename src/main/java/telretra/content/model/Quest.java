package telretra.content.model;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.i18n.MessageKey;

/**
 * One story step.
 */
public record Quest(
        int schemaVersion,
        ContentId id,
        int order,
        MessageKey title,
        MessageKey text,
        MessageKey hint,
        Map<ContentId, Integer> reward,
        List<ContentReference> codex,
        @Nullable Event event,
        @Nullable Run run,
        List<ContentId> requires,
        @Nullable ContentId icon,
        /**
         * The item the event is about. Null when any item of the event counts.
         */
        @Nullable ContentId subject) {

    /**
     * Version of the quest schema this record models.
     */
    public static final int CURRENT_SCHEMA_VERSION = 1;

    /** What completes an event-type step. */
    public enum Event {
        PLACE_TERMINAL,
        PLACE_MINER,
        READ_CODEX,
        INSTALL,
        LEARN_CODE,
        COPY_CODE;

        public String jsonName() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Case-insensitive inverse of jsonName; valueOf throws IllegalArgumentException for names
         * that are not constants. Locale.ROOT keeps the case mapping independent of the default
         * locale.
         */
        public static Event fromJson(String name) {
            return valueOf(name.toUpperCase(Locale.ROOT));
        }
    }

    public Quest {
        // Copying into a LinkedHashMap keeps the caller's entry order and detaches the record from
        // later changes to the argument; the wrapper rejects writes.
        reward = Collections.unmodifiableMap(new LinkedHashMap<>(reward));
        // List.copyOf also rejects null elements.
        codex = List.copyOf(codex);
        requires = List.copyOf(requires);
        if (order < 1) {
            throw new IllegalArgumentException("order starts at 1");
        }
        // Rejects both goals missing and both goals set.
        if ((event == null) == (run == null)) {
            throw new IllegalArgumentException("A quest has exactly one goal: an event or a run");
        }
    }

    public Quest(int schemaVersion, ContentId id, int order, MessageKey title, MessageKey text,
            MessageKey hint, Map<ContentId, Integer> reward, List<ContentReference> codex,
            @Nullable Event event, @Nullable Run run, List<ContentId> requires, @Nullable ContentId icon) {
        // A null subject means any item of the event completes the step.
        this(schemaVersion, id, order, title, text, hint, reward, codex, event, run, requires, icon, null);
    }

    /** Convenience for steps without requirements, icon or subject. */
    public Quest(int schemaVersion, ContentId id, int order, MessageKey title, MessageKey text,
            MessageKey hint, Map<ContentId, Integer> reward, List<ContentReference> codex,
            @Nullable Event event, @Nullable Run run) {
        this(schemaVersion, id, order, title, text, hint, reward, codex, event, run, List.of(), null);
    }

    public boolean tutorial() {
        // Tutorial steps are recognised only by the "tutorial/" prefix of the id path.
        return id.path().startsWith("tutorial/");
    }

    /**
     * Whether an event completes this step. A step with a subject waits for that one
     * item; a step without a subject waits for any item of its event.
     */
    public boolean waitsFor(Event event, @Nullable ContentId subject) {
        // If this step has a subject, a null subject argument never matches.
        return this.event == event && (this.subject == null || this.subject.equals(subject));
    }

    /**
     * Quests not yet done whose requirements are all done, story order first.
     *
     * @param done quest ids the player already solved
     */
    public static List<Quest> available(Collection<Quest> quests, Set<String> done) {
        // Ids are compared by their string form, so done must hold ContentId.toString() values. A
        // quest with no requirements is always available until done. Equal order values are
        // ordered by id, so the result does not depend on the collection's order.
        return quests.stream()
                .filter(quest -> !done.contains(quest.id().toString()))
                .filter(quest -> quest.requires().stream().allMatch(r -> done.contains(r.toString())))
                .sorted(Comparator.comparingInt(Quest::order).thenComparing(Quest::id))
                .toList();
    }

    /**
     * A run-type quest's goal, played as a single mission.
     *
     * @param model the bot that runs the program
     * @param profile the profile the mission uses
     * @param reference the reference used by the mission's tests
     * @param inventory what the bot carries when it spawns
     * @param maxTicks the tick limit of the run
     * @param objectives the quest's own goal
     * @param arena the ground the run is played on
     */
    public record Run(
            ContentId model,
            ContentId profile,
            String reference,
            Map<ContentId, Integer> inventory,
            int maxTicks,
            List<Objective> objectives,
            Arena arena) {

        /** Where every run's bot spawns. */
        public static final String SPAWN = "bot";

        public static final ContentId SANDBOX = new ContentId("telretra", "sandbox");

        public Run {
            inventory = Collections.unmodifiableMap(new LinkedHashMap<>(inventory));
            objectives = List.copyOf(objectives);
            // The goal is the objectives, so an empty list leaves nothing to complete.
            if (objectives.isEmpty()) {
                throw new IllegalArgumentException("A run quest needs at least one objective");
            }
            if (maxTicks < 1) {
                throw new IllegalArgumentException("max_ticks starts at 1");
            }
        }

        /** The mission this run plays. */
        public Mission asMission(Quest quest) {
            // The mission takes the quest's id, title and text. It has one bot that spawns at
            // SPAWN with the run's inventory, and its tick limit is maxTicks.
            return new Mission(
                    1,
                    quest.id(),
                    1,
                    1,
                    1,
                    Mission.Type.CONSTRUCTION,
                    quest.title(),
                    quest.text(),
                    List.of(),
                    List.of(),
                    profile,
                    new Mission.ArenaReference(arena.id(), false, false),
                    List.of(new Mission.Bot(model, "main.c", 1, 16, inventory, null, SPAWN)),
                    objectives,
                    new Mission.Constraints(maxTicks, List.of(), List.of()),
                    List.of(),
                    new Mission.Tests(reference, List.of()),
                    List.of(),
                    List.of(Mission.Variant.DEFAULT),
                    null,
                    List.of());
        }
    }
}
