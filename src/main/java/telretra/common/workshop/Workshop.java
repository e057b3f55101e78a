package telretra.common.workshop;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;

import telretra.common.TelretraContent;
import telretra.common.arena.ArenaBuilder;
import telretra.common.arena.TelretraArena;
import telretra.common.automaton.MinerEntity;
import telretra.common.content.LoadedContent;
import telretra.compat.world.Compat;
import telretra.content.ContentId;
import telretra.content.model.Arena;
import telretra.content.world.BlockPattern;
import telretra.content.world.Region;

/**
 * Builds the workshop arena around a Workshop Beacon and checks whether it fits.
 *
 * <p>Blocks in the {@code telretra} namespace count as the mod's own; the beacon's position is the
 * arena's {@code beacon} region.
 */
public final class Workshop {
    /** Sent the first time a player places a Workshop Beacon. */
    public static final String WELCOME_KEY = "ui.telretra.workshop.welcome";
    /** Sent when the workshop content or structure is missing. */
    public static final String MISSING_KEY = "ui.telretra.workshop.missing";
    /** Sent when the workshop does not fit where the beacon is placed. */
    public static final String BLOCKED_KEY = "ui.telretra.workshop.blocked";

    /** The workshop's arena. */
    public static final ContentId ID = ContentId.parse("telretra:workshop");

    /** Spawn point of the bay's miner. */
    public static final String BAY_SPAWN = "bay";
    /** Region searched for an existing miner. */
    public static final String BAY_REGION = "bay";
    /** Region whose lowest corner holds the chest. */
    public static final String CHEST_REGION = "chest";
    /** Region whose lowest corner is the beacon's place in the arena. */
    public static final String BEACON_REGION = "beacon";

    private Workshop() {}

    /**
     * Places the loaded workshop arena at {@code origin}.
     *
     * @param level where the workshop is built
     * @param origin the arena's origin
     * @param stock whether to build the full template and stock the chest and bay
     * @throws IllegalStateException if the content set carries no workshop
     */
    public static void place(ServerLevel level, BlockPos origin, boolean stock) {
        place(level, origin, arena(level.m_7654_()), stock);
    }

    /** Places {@code arena} at {@code origin}. */
    public static void place(ServerLevel level, BlockPos origin, Arena arena, boolean stock) {
        BlockPattern pattern = layout(arena);
        Region beacon = region(arena, "beacon");
        Region bounds = arena.bounds();
        // Unless stocked, remember the existing non-replaceable floor so it can be restored afterwards.
        Map<BlockPos, BlockState> floor = new LinkedHashMap<>();
        if (!stock) {
            for (telretra.content.world.BlockPos pos : bounds.positions()) {
                BlockPos at = ArenaBuilder.toLevel(origin, pos);
                BlockState state = level.m_8055_(at);
                // Only the bottom layer is kept, and only blocks that are not replaceable. Other
                // cells are left to the template and the clearing below.
                if (pos.y() == bounds.min().y() && !Compat.replaceable(state)) {
                    floor.put(at, state);
                }
            }
        }
        // The block list is passed only when not stocked; a stocked build passes an empty list.
        ArenaBuilder.placeTemplate(level, origin, arena,
                stock ? List.of()
                        : List.of(TelretraContent.TERMINAL, TelretraContent.MISSION_BOARD, TelretraContent.SKILL_TREE,
                            TelretraContent.CODEX, TelretraContent.WORKSHOP_BEACON));
        for (telretra.content.world.BlockPos pos : bounds.positions()) {
            telretra.content.world.BlockState cell = pattern.blockAt(pos);
            // Air cells are cleared; unless stocked, so are the mod's own blocks other than the beacon.
            if (!cell.isAir() && (stock || !telretra(cell) || beacon.contains(pos))) {
                continue;
            }
            // Flag 2 sends the change to clients without neighbour updates, and the floor restore
            // below uses the same flag.
            level.m_7731_(ArenaBuilder.toLevel(origin, pos), Blocks.f_50016_.m_49966_(), 2);
        }
        // This runs after the template and the clearing, so saved floor blocks overwrite whatever
        // those put in the bottom layer.
        floor.forEach((at, state) -> level.m_7731_(at, state, 2));
        if (!stock) {
            return;
        }
        // A stocked workshop gets a miner egg in the chest and a miner in the bay if none is there.
        Region chest = region(arena, "chest");
        // If the chest cell holds no container, no egg is given and nothing fails. Slot 0 is
        // overwritten.
        if (level.m_7702_(ArenaBuilder.toLevel(origin, chest.min())) instanceof BaseContainerBlockEntity container) {
            container.m_6836_(0, new ItemStack(TelretraContent.MINER_EGG));
        }
        Region bay = region(arena, "bay");
        AABB bayBox = Compat.fullBlocks(ArenaBuilder.toLevel(origin, bay.min()),
                ArenaBuilder.toLevel(origin, bay.max()));
        // The search covers the bay's full blocks, so placing a stocked workshop again does not
        // add a second miner.
        if (level.m_45976_(MinerEntity.class, bayBox).isEmpty()) {
            Arena.SpawnPoint spawn = spawn(arena, "bay");
            MinerEntity miner = Compat.summon(TelretraContent.MINER, level);
            // Summoning can return null, and that is reported through the same exception type the
            // beacon block catches.
            if (miner == null) {
                throw new IllegalStateException(
                        "Miner entity type cannot be instantiated");
            }
            miner.placeAt(ArenaBuilder.toLevel(origin, spawn.position()), spawn.facing());
            level.m_7967_(miner);
        }
    }

    /** The workshop arena's size. */
    public static telretra.content.world.BlockPos size(MinecraftServer server) {
        return arena(server).size();
    }

    /**
     * Whether the workshop can be built at {@code origin}: never in the arena dimension, every cell
     * loaded, floor cells without block entities, and other cells replaceable and, where the layout
     * builds a block not in the {@code telretra} namespace, unobstructed by entities.
     *
     * @param level where the workshop would be built
     * @param origin the arena's origin
     * @throws IllegalStateException if the workshop or its structure is missing
     */
    public static boolean fits(ServerLevel level, BlockPos origin) {
        Arena arena = arena(level.m_7654_());
        BlockPattern pattern = layout(arena);
        // This runs before the dimension test, so a missing structure throws even in the arena
        // dimension.
        if (ArenaBuilder.template(level, arena).isEmpty()) {
            throw new IllegalStateException(
                    "No structure " + arena.template() + " for " + ID);
        }
        if (level.m_46472_().equals(TelretraArena.key())) {
            return false;
        }
        Region bounds = arena.bounds();
        for (telretra.content.world.BlockPos pos : bounds.positions()) {
            BlockPos at = ArenaBuilder.toLevel(origin, pos);
            // Unloaded or out-of-bounds cells make the site not fit instead of throwing.
            if (!level.m_46739_(at) || !level.m_46749_(at)) {
                return false;
            }
            BlockState state = level.m_8055_(at);
            telretra.content.world.BlockState cell = pattern.blockAt(pos);
            boolean built = !cell.isAir() && !telretra(cell);
            // Floor cells need only lack a block entity. Other cells fail when not replaceable, or
            // when they build a block outside the mod's namespace and an entity overlaps the
            // full-block box at that cell.
            if (pos.y() == bounds.min().y() ? state.m_155947_()
                    : !Compat.replaceable(state) || built && !level.m_5450_(null, Shapes.m_83144_().m_83216_(
                            at.m_123341_(), at.m_123342_(), at.m_123343_()))) {
                return false;
            }
        }
        return true;
    }

    /** The arena origin that puts the beacon region at {@code beacon}. */
    public static BlockPos originAround(MinecraftServer server, BlockPos beacon) {
        telretra.content.world.BlockPos local =
                region(arena(server), BEACON_REGION).min();
        // For example, a beacon region minimum of (2, 0, 3) and a beacon at (100, 64, 200) give
        // the origin (98, 64, 197).
        return beacon.m_7918_(-local.x(), -local.y(), -local.z());
    }

    private static Arena arena(MinecraftServer server) {
        // Every lookup failure here is an IllegalStateException, the type the beacon block catches
        // to report the workshop as missing.
        return LoadedContent.of(server).arena(ID)
                .orElseThrow(() -> new IllegalStateException("No arena " + ID + " in the loaded content"));
    }

    /** The arena's embedded layout pattern. */
    private static BlockPattern layout(Arena arena) {
        return arena.embeddedLayout()
                .orElseThrow(() -> new IllegalStateException(arena.id() + " has no layout"))
                .pattern();
    }

    /** Whether {@code cell} is in the {@code telretra} namespace. */
    private static boolean telretra(telretra.content.world.BlockState cell) {
        // The namespace must match exactly.
        return cell.id().namespace().equals("telretra");
    }

    private static Region region(Arena arena, String name) {
        return arena.region(name)
                .orElseThrow(() -> new IllegalStateException(ID + " has no '" + name + "' region"));
    }

    private static Arena.SpawnPoint spawn(Arena arena, String name) {
        return arena.spawn(name)
                .orElseThrow(() -> new IllegalStateException(ID + " has no '" + name + "' spawn"));
    }
}
