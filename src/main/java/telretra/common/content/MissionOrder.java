package telretra.common.content;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telretra.content.ContentId;
import telretra.content.model.Mission;
import telretra.content.progression.HintPolicy;
import telretra.content.progression.PlayerProgress;
import telretra.content.progression.ProgressionService;

/**
 * The loaded missions in curriculum order, and the parent of each side step.
 */
public final class MissionOrder {

    /** Act, then chapter, then order, then id. */
    private static final Comparator<Mission> ORDER = Comparator
            .comparingInt(Mission::act)
            .thenComparingInt(Mission::chapter)
            .thenComparingInt(Mission::order)
            .thenComparing(Mission::id);

    private final List<Mission> missions;
    private final Map<ContentId, ContentId> parents = new HashMap<>();

    private MissionOrder(List<Mission> missions) {
        // Unmodifiable: it comes from Stream.toList.
        this.missions = missions;
        for (Mission mission : missions) {
            if (mission.sideStep() != null) {
                // Maps the side step to the mission that names it; if two missions name the same
                // side step, the later one in curriculum order wins.
                parents.put(mission.sideStep(), mission.id());
            }
        }
    }

    /** The order of {@code missions}. */
    public static MissionOrder of(Collection<Mission> missions) {
        return new MissionOrder(missions.stream().sorted(ORDER).toList());
    }

    /** The missions, in curriculum order. */
    public List<Mission> missions() {
        return missions;
    }

    /** The parent of the side step {@code sideStep}, absent for any other mission. */
    public Optional<ContentId> parentOf(ContentId sideStep) {
        return Optional.ofNullable(parents.get(sideStep));
    }

    /**
     * Whether {@code mission} is available for {@code progress}: the
     * progression's rule and, for a side step, its unlock from the parent.
     */
    public boolean available(PlayerProgress progress, Mission mission) {
        // A mission that is no one's side step passes the second check.
        return ProgressionService.available(progress, mission)
                && parentOf(mission.id()).map(parent -> HintPolicy.sideStepUnlocked(progress, parent)).orElse(true);
    }
}
