package telretra.content.objective;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.TreeMap;

import telretra.content.model.Arena;
import telretra.content.model.Mission;
import telretra.content.model.Objective;
import telretra.content.world.BlockPattern;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Region;
import telretra.content.world.WorldSnapshot;

/**
 * The display-only presentation an {@link Objective.Display} requested, as data: region outlines and missing-block
 * holograms, computed from a {@link WorldSnapshot}.
 */
public record ObjectiveDisplay(NavigableMap<BlockPos, BlockState> holograms, List<ObjectiveDisplay.Marker> markers) {

    /**
     * What an outlined region is highlighted as.
     */
    public enum Kind {
        EXIT,
        DANGER,
        PROTECTED,
        CHEST
    }

    /**
     * An outlined region of the arena.
     */
    public record Marker(Kind kind, String region, Region bounds) {}

    /**
     * Display with nothing to show.
     */
    public static final ObjectiveDisplay EMPTY = new ObjectiveDisplay(new TreeMap<>(), List.of());

    public ObjectiveDisplay {
        // The map is copied and then wrapped, so later edits to the caller's map do not show and
        // the display itself cannot be changed.
        holograms = Collections.unmodifiableNavigableMap(new TreeMap<>(holograms));
        markers = List.copyOf(markers);
    }

    public boolean isEmpty() {
        return holograms.isEmpty() && markers.isEmpty();
    }

    /**
     * Computes the display a mission's objectives and constraints request. Outlined `entity_present` and
     * `chest_contains` objectives mark their named arena region (as exit and chest); `RegionMatches` objectives with a
     * hologram ghost the blocks their region is missing, the first one claiming a position keeping it. Forbidden and
     * protected regions are marked as danger and protected.
     */
    public static ObjectiveDisplay of(Mission mission, Arena arena, TargetResolver targets, WorldSnapshot snapshot) {
        var holograms = new TreeMap<BlockPos, BlockState>();
        var markers = new ArrayList<Marker>();
        for (Objective objective : mission.objectives()) {
            switch (objective) {
                case Objective.RegionMatches r when r.display().hologram() ->
                    missing(arena, targets, r, snapshot).forEach(holograms::putIfAbsent);
                case Objective.EntityPresent e when outlined(e.display()) ->
                    marker(arena, Kind.EXIT, e.region()).ifPresent(markers::add);
                case Objective.ChestContains c when outlined(c.display()) ->
                    marker(arena, Kind.CHEST, c.region()).ifPresent(markers::add);
                default -> {
                }
            }
        }
        // Constraint markers follow all objective markers. A region named by both an objective and
        // a constraint gets one marker per kind.
        for (String region : mission.constraints().forbiddenRegions()) {
            marker(arena, Kind.DANGER, region).ifPresent(markers::add);
        }
        for (String region : mission.constraints().protectedRegions()) {
            marker(arena, Kind.PROTECTED, region).ifPresent(markers::add);
        }
        return new ObjectiveDisplay(holograms, markers);
    }

    private static boolean outlined(Objective.Display display) {
        return display.marker() == Objective.Display.Marker.OUTLINE;
    }

    private static Optional<Marker> marker(Arena arena, Kind kind, String region) {
        // An unknown region name gives an empty result, so callers silently skip that marker
        // instead of failing.
        return arena.region(region).map(bounds -> new Marker(kind, region, bounds));
    }

    private static NavigableMap<BlockPos, BlockState> missing(
            Arena arena, TargetResolver targets, Objective.RegionMatches expectation, WorldSnapshot snapshot) {
        Optional<Region> region = arena.region(expectation.region());
        Optional<BlockPattern> pattern = targets.resolve(expectation.target());
        // Holograms are drawn only when the pattern, anchored at the region's min corner, covers
        // exactly the named region. A size mismatch, an unknown region or an unresolved target
        // gives no holograms rather than a partial ghost.
        if (region.isEmpty() || pattern.isEmpty() || !pattern.get().regionAt(region.get().min()).equals(region.get())) {
            return new TreeMap<>();
        }
        return pattern.get().missing(snapshot, region.get().min());
    }
}
