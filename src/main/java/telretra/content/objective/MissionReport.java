package telretra.content.objective;

import java.util.List;

import telretra.content.ContentId;
import telretra.content.model.Objective;

/**
 * Result of evaluating a mission and its variants: per-objective outcome, star verdicts, run statistics, and one
 * {@link VariantVerdict} per branch.
 *
 * @param mission    mission id
 * @param objectives ordered objective outcomes
 * @param stars      star verdicts
 * @param statistics run statistics
 * @param succeeded  overall success
 * @param variants   per-branch verdicts (empty when there are no variants)
 */
public record MissionReport(
        ContentId mission,
        List<ObjectiveOutcome> objectives,
        List<StarOutcome> stars,
        RunStatistics statistics,
        boolean succeeded,
        List<VariantVerdict> variants) {

    /**
     * The lists are copied so the report cannot change after it is built. List.copyOf rejects a
     * null list or a null element, so pass List.of() rather than null when there are no variants.
     */
    public MissionReport {
        objectives = List.copyOf(objectives);
        stars = List.copyOf(stars);
        variants = List.copyOf(variants);
    }

    /**
     * A report with no variant verdicts.
     */
    public MissionReport(ContentId mission, List<ObjectiveOutcome> objectives, List<StarOutcome> stars,
            RunStatistics statistics, boolean succeeded) {
        this(mission, objectives, stars, statistics, succeeded, List.of());
    }

    /**
     * Returns this report extended with the given variant verdicts.
     *
     * @param verdicts variant verdicts
     * @return the report with its variant results attached
     */
    public MissionReport withVariants(List<VariantVerdict> verdicts) {
        // The given verdicts replace any already attached rather than being added to them.
        return new MissionReport(mission, objectives, stars, statistics, succeeded, verdicts);
    }

    /**
     * @return {@code true} when the main line and every variant branch, hidden or not, succeeded
     */
    public boolean allVariantsSucceeded() {
        // A failed main line gives false even when every branch passed. With no variants, allMatch
        // on the empty stream is true, so the result is just succeeded.
        return succeeded && variants.stream().allMatch(VariantVerdict::succeeded);
    }

    /**
     * @return {@code true} when any objective is still pending
     */
    public boolean hasPendingObjectives() {
        // Only objective states are checked; stars do not count.
        return objectives.stream().anyMatch(o -> o.state() == ObjectiveState.PENDING);
    }

    /**
     * @return ids of stars earned
     */
    public List<String> starsEarned() {
        // Ids come back in the order of the stars list.
        return stars.stream().filter(StarOutcome::earned).map(StarOutcome::id).toList();
    }

    /**
     * One objective's resolution.
     *
     * @param index     zero-based objective index
     * @param objective the objective
     * @param state     resolved state
     * @param detail    human-readable explanation
     */
    public record ObjectiveOutcome(int index, Objective objective, ObjectiveState state, String detail) {}

    /**
     * One star verdict.
     *
     * @param id     star id
     * @param earned whether satisfied
     */
    public record StarOutcome(String id, boolean earned) {}

    /**
     * One variant branch's result.
     *
     * @param id        branch id
     * @param hidden    whether the branch is hidden
     * @param succeeded whether this branch succeeded
     */
    public record VariantVerdict(String id, boolean hidden, boolean succeeded) {}
}
