package telretra.common.mission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import telretra.common.TelretraMod;
import telretra.common.arena.ArenaView;
import telretra.common.automaton.LevelWorldAccess;
import telretra.compat.marker.BlockMarker;
import telretra.compat.marker.Markers;
import telretra.compat.marker.Vec3f;
import telretra.content.objective.ObjectiveDisplay;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Region;

/**
 * The in-world objective display: glowing ghost blocks for the expected
 * holograms, and block models (stained-glass beams, iron-bar posts, a glass
 * lid, a small block above a chest area) for the {@linkplain
 * ObjectiveDisplay markers}, all of it tagged {@code telretra_marker} so it is
 * trivially cleared. Built from display entities only; no real block is
 * placed in the arena.
 */
public final class ObjectiveMarkers {

    /** The tag every entity of the display carries. */
    public static final String TAG = "telretra_marker";
    /** The tag of the hologram ghost blocks. */
    public static final String GHOST_TAG = "telretra_ghost";

    /**
     * Maximum number of ghost-block entities alive at a time.
     * Expected hologram blocks beyond this cap are skipped with one warning, so
     * a grotesque mission cannot flood the server with display entities.
     */
    static final int MAX_HOLOGRAMS = 64;
    /** Maximum number of non-ghost display entities (marker blocks) alive at a time. */
    static final int MAX_MARKER_ENTITIES = 128;

    /** The thickness of an exit-box edge. */
    private static final float BEAM = 0.08f;
    /** The thickness of a danger-zone post. */
    private static final float POST = 0.3f;
    /** The height of the protected-area lid, from the ceiling down. */
    private static final float LID = 0.05f;
    /**
     * Unused by the ghosts; the first danger post sits at the cell origin with no translation.
     */
    private static final Vec3f ORIGIN = Vec3f.ZERO;
    /**
     * The half scale leaves 0.5 of a cell free on each axis, and this offset is half of that,
     * 0.25.
     */
    private static final Vec3f HALF_OFFSET = new Vec3f(0.25f, 0.25f, 0.25f);
    private static final Vec3f HALF_SCALE = new Vec3f(0.5f, 0.5f, 0.5f);

    private final ServerLevel level;
    private final ArenaView view;
    private final AABB footprintBox;

    /** The live ghost per cell. */
    private final Map<BlockPos, Entity> live = new TreeMap<>();
    /** The marker entities of the current display, rebuilt wholesale when one of them is gone. */
    private final List<Entity> markers = new ArrayList<>();
    /** The kinds currently shown, for the diagnostic. */
    private final Set<ObjectiveDisplay.Kind> kinds = EnumSet.noneOf(ObjectiveDisplay.Kind.class);
    /** The unknown hologram blocks already reported, so each is logged only once. */
    private final Set<BlockState> unknownBlocks = new HashSet<>();
    /** Whether the entity cap has already been reported. */
    private boolean capped;

    /**
     * Creates the display of one arena.
     *
     * @param level       the level the entities are summoned in
     * @param view        the arena to draw in
     * @param footprintBox the arena's entity-scan box, used to strip the display wholesale
     */
    public ObjectiveMarkers(ServerLevel level, ArenaView view, AABB footprintBox) {
        this.level = level;
        this.view = view;
        this.footprintBox = footprintBox;
    }

    /**
     * Brings the display in line with the objective. The ghost blocks are
     * reconciled one by one (a cell that is still wanted is left alone), the
     * marker blocks are rebuilt when one of their entities was removed.
     *
     * @param display the from-scratch display of now
     */
    public void refresh(ObjectiveDisplay display) {
        // A ghost survives only if its cell is still wanted and m_213877_ returns false. Otherwise
        // m_146870_ is called and the entry is dropped, so the cell is spawned afresh below.
        live.entrySet().removeIf(entry -> {
            if (display.holograms().containsKey(entry.getKey()) && entry.getValue().m_213877_() == false) {
                return false;
            }
            entry.getValue().m_146870_();
            return true;
        });
        // Live cells are left untouched. The cap is counted against the live map after the removal
        // pass, so slots freed there can be filled on this same refresh.
        display.holograms().forEach((pos, wanted) -> {
            if (live.containsKey(pos)) {
                return;
            }
            if (live.size() >= MAX_HOLOGRAMS) {
                warnCap("ghosts", MAX_HOLOGRAMS);
                return;
            }
            var state = LevelWorldAccess.toLevel(wanted);
            // A state with no level counterpart is skipped on every refresh. It is logged only
            // once, because the set's add returns true only the first time.
            if (state.isEmpty()) {
                if (unknownBlocks.add(wanted)) {
                    TelretraMod.LOGGER.warn("No block state {} for the ghost at {}: skipped", wanted, pos);
                }
                return;
            }
            // Only a spawned entity is recorded. If the spawn returns empty, the cell stays absent
            // and is tried again on the next refresh.
            spawn(pos, state.get(), HALF_OFFSET, HALF_SCALE, GHOST_TAG, true)
                .ifPresent(entity -> live.put(pos, entity));
        });
        // The list does not record which marker an entity belongs to, so one matching entity
        // causes all of them to be removed and rebuilt. The kinds are reset too, so they match the
        // rebuilt set.
        if (markers.stream().anyMatch(Entity::m_213877_)) {
            markers.forEach(Entity::m_146870_);
            markers.clear();
            kinds.clear();
        }
        // Markers are built only when the list is empty: on the first refresh or after the wipe
        // above. A changed marker list with intact entities is not picked up until then.
        if (markers.isEmpty()) {
            for (var marker : display.markers()) {
                spawnMarker(marker);
            }
        }
    }

    /**
     * Ends the display: the entities are removed, both the kept ones and any
     * leftover in the footprint box carrying the {@code telretra_marker} tag.
     */
    public void clear() {
        live.values().forEach(Entity::m_146870_);
        live.clear();
        markers.forEach(Entity::m_146870_);
        markers.clear();
        kinds.clear();
        unknownBlocks.clear();
        // Resetting these lets the cap and unknown-block warnings fire again for the next display.
        capped = false;
        // The tag sweep also removes display entities that neither map tracks, but only inside the
        // footprint box.
        Markers.tagged(level, footprintBox, TAG).forEach(Entity::m_146870_);
    }

    /** The number of live ghost blocks. */
    public int ghosts() {
        return live.size();
    }

    /** The number of marker-block entities alive. */
    public int markerEntities() {
        return markers.size();
    }

    /** The kinds of display alive. */
    public Set<ObjectiveDisplay.Kind> kinds() {
        // A read-only view that follows later changes to the set.
        return Collections.unmodifiableSet(kinds);
    }

    /** Builds the blocks of one marker, in arena cell coordinates. */
    private void spawnMarker(ObjectiveDisplay.Marker marker) {
        var region = marker.bounds();
        var min = region.min();
        var max = region.max();
        float sx = region.sizeX();
        float sy = region.sizeY();
        float sz = region.sizeZ();
        // The kind name lowercased; for example, EXIT gives the tag telretra_exit.
        String sub = "telretra_" + marker.kind().name().toLowerCase(Locale.ROOT);
        kinds.add(marker.kind());
        var glass = Blocks.f_50058_.m_49966_();
        switch (marker.kind()) {
            case EXIT -> {
                // Beams along the twelve edges of the region's box
                for (float dy : new float[] {0.0f, sy - BEAM}) {
                    for (float dz : new float[] {0.0f, sz - BEAM}) {
                        marker(min, glass, new Vec3f(0.0f, dy, dz), new Vec3f(sx, BEAM, BEAM), sub);
                    }
                }
                for (float dx : new float[] {0.0f, sx - BEAM}) {
                    for (float dz : new float[] {0.0f, sz - BEAM}) {
                        marker(min, glass, new Vec3f(dx, 0.0f, dz), new Vec3f(BEAM, sy, BEAM), sub);
                    }
                }
                for (float dx : new float[] {0.0f, sx - BEAM}) {
                    for (float dy : new float[] {0.0f, sy - BEAM}) {
                        marker(min, glass, new Vec3f(dx, dy, 0.0f), new Vec3f(BEAM, BEAM, sz), sub);
                    }
                }
            }
            // There is one post per corner column, spanning the full height sy from min.y. The far
            // posts shift by 1 - POST = 0.7 so they touch the far face of their cell.
            case DANGER -> {
                var bars = Blocks.f_50183_.m_49966_();
                var post = new Vec3f(POST, sy, POST);
                marker(min, bars, ORIGIN, post, sub);
                marker(cell(max.x(), min.y(), min.z()), bars, new Vec3f(1.0f - POST, 0.0f, 0.0f), post, sub);
                marker(cell(min.x(), min.y(), max.z()), bars, new Vec3f(0.0f, 0.0f, 1.0f - POST), post, sub);
                marker(cell(max.x(), min.y(), max.z()), bars, new Vec3f(1.0f - POST, 0.0f, 1.0f - POST), post, sub);
            }
            // The lid sits in the top cell and is raised by 1 - LID = 0.95, so it fills the top
            // 0.05 of that cell across sx by sz.
            case PROTECTED ->
                marker(cell(min.x(), max.y(), min.z()), glass, new Vec3f(0.0f, 1.0f - LID, 0.0f), new Vec3f(sx, LID, sz), sub);
            // Integer division picks the middle cell, rounding toward zero; for example, min 0 and
            // max 3 give 1.
            case CHEST ->
                marker(cell((min.x() + max.x()) / 2, min.y(), (min.z() + max.z()) / 2),
                    Blocks.f_50618_.m_49966_(), new Vec3f(0.25f, 1.25f, 0.25f), HALF_SCALE, sub);
            default -> {
            }
        }
    }

    private static BlockPos cell(int x, int y, int z) {
        return new BlockPos(x, y, z);
    }

    /**
     * Summons one marker-block entity, honouring the cap.
     */
    private void marker(BlockPos cell,
                        net.minecraft.world.level.block.state.BlockState state,
                        Vec3f translation,
                        Vec3f scale,
                        String sub) {
        // The cap counts entities already spawned. A marker reached mid-build shows only the parts
        // spawned before it.
        if (markers.size() >= MAX_MARKER_ENTITIES) {
            warnCap("marker entities", MAX_MARKER_ENTITIES);
            return;
        }
        spawn(cell, state, translation, scale, sub, false)
            .ifPresent(markers::add);
    }

    /**
     * Reports the first time a marker or hologram is dropped because a cap is
     * reached, so the operator knows part of the display is hidden.
     *
     * @param what the kind of entity that overflowed, for the message
     * @param cap  the limit that was hit
     */
    private void warnCap(String what, int cap) {
        // One flag serves both caps. After either cap warns, the other stays silent until clear.
        if (!capped) {
            capped = true;
            TelretraMod.LOGGER.warn("More than {} {} in the arena at {}: the rest is not shown",
                cap, what, view.origin());
        }
    }

    /**
     * Summons one display-block entity at the centre of the level cell of an arena cell.
     */
    private Optional<Entity> spawn(BlockPos cell,
                                   net.minecraft.world.level.block.state.BlockState state,
                                   Vec3f translation,
                                   Vec3f scale,
                                   String sub,
                                   boolean glowing) {
        // The +0.5 places the entity at the centre of the level cell, and translation and scale
        // apply from there.
        var at = view.toLevel(cell);
        return Markers.spawn(level, new BlockMarker(state, at.x() + 0.5, at.y() + 0.5, at.z() + 0.5,
            translation, scale, glowing, List.of(TAG, sub)));
    }
}
