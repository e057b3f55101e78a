package telretra.common.arena;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

import telretra.common.TelretraContent;
import telretra.common.TelretraMod;
import telretra.common.automaton.LevelWorldAccess;
import telretra.common.automaton.MinerEntity;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.content.ContentId;
import telretra.content.model.Arena;
import telretra.content.model.Mission;
import telretra.content.world.Region;

/**
 * Materializes an {@code Arena} into the world at a level-space origin: clear its footprint, place
 * the template, lay the pad and the terminal block, and (for a mission arena) spawn the bot.
 *
 * <p>The pad is a {@link #PAD_RADIUS}-radius square around the terminal, one layer below it and one
 * at its height, laid only outside the furnished bounds.
 */
public final class ArenaBuilder {
    /** Lang key of the message sent to the owner after a reset. */
    public static final String RESET_KEY = "ui.telretra.arena.reset";

    /**
     * A radius of 2 gives a 5 x 5 square, from two blocks before to two blocks past the terminal
     * on x and z.
     */
    static final int PAD_RADIUS = 2;

    /** The spawn the terminal is placed behind. */
    private static final String START_SPAWN = "start";

    /** {@code 2} (send to clients) plus {@code 16} (skip neighbour shape updates). */
    private static final int BUILD_FLAGS = 18;

    private ArenaBuilder() {
    }

    /**
     * The level-space box covering a region.
     *
     * @param origin the level-space corner the arena's local origin maps to.
     */
    public static AABB box(BlockPos origin, Region region) {
        // Both corners are mapped before min and max are taken, so the box is right whichever
        // corner the region lists first.
        BlockPos a = toLevel(origin, region.min());
        BlockPos b = toLevel(origin, region.max());
        // The AABB is exclusive at its max side; the +1 covers the whole last block. A region from
        // (0,0,0) to (2,1,2) at origin (100,64,100) gives (100,64,100) to (103,66,103).
        return new AABB(
                Math.min(a.m_123341_(), b.m_123341_()),
                Math.min(a.m_123342_(), b.m_123342_()),
                Math.min(a.m_123343_(), b.m_123343_()),
                Math.max(a.m_123341_(), b.m_123341_()) + 1,
                Math.max(a.m_123342_(), b.m_123342_()) + 1,
                Math.max(a.m_123343_(), b.m_123343_()) + 1);
    }

    /**
     * Discard every entity in the box that is not a player, stopping automatons first.
     */
    static void clearEntities(ServerLevel level, AABB box) {
        // Players are never touched; every other entity in the box is removed.
        for (Entity victim : level.m_6443_(Entity.class, box, e -> !(e instanceof Player))) {
            if (victim instanceof MinerEntity alive) {
                alive.stop();
            }
            victim.m_146870_();
        }
    }

    /**
     * Where the terminal block stands: the first position outside the arena bounds, walking back
     * from the start spawn against its facing.
     *
     * @throws IllegalArgumentException if the arena has no {@code "start"} spawn.
     */
    public static telretra.content.world.BlockPos terminalPosition(Arena arena) {
        Arena.SpawnPoint start = arena.spawn(START_SPAWN)
                .orElseThrow(() -> new IllegalArgumentException(arena.id() + " has no '" + START_SPAWN + "' spawn"));
        Region bounds = arena.bounds();
        telretra.content.world.BlockPos pos = start.position();
        // Walks one step at a time against the start facing until the position leaves the bounds.
        // A start spawn already outside the bounds is itself the terminal position.
        while (bounds.contains(pos)) {
            pos = pos.towards(start.facing().opposite());
        }
        return pos;
    }

    /**
     * The full box {@link #build} materialises: the furnished {@link Arena#bounds()} joined with the
     * pad, extended one layer down for the ground.
     */
    public static Region footprint(Arena arena) {
        Region bounds = arena.bounds();
        Region pad = pad(arena);
        // For bounds spanning y 0 to 5 with the terminal at y 1, the pad spans y 0 to 1 and the
        // footprint spans y -1 to 5.
        return new Region(
                new telretra.content.world.BlockPos(
                        Math.min(bounds.min().x(), pad.min().x()),
                        Math.min(bounds.min().y(), pad.min().y()) - 1,
                        Math.min(bounds.min().z(), pad.min().z())),
                new telretra.content.world.BlockPos(
                        Math.max(bounds.max().x(), pad.max().x()),
                        Math.max(bounds.max().y(), pad.max().y()),
                        Math.max(bounds.max().z(), pad.max().z())));
    }

    /** The pad around the terminal: one layer below it and one at its height. */
    private static Region pad(Arena arena) {
        telretra.content.world.BlockPos terminal = terminalPosition(arena);
        // The lower layer takes stone and the upper layer the terminal.
        return new Region(
                terminal.offset(-PAD_RADIUS, -1, -PAD_RADIUS),
                terminal.offset(PAD_RADIUS, 0, PAD_RADIUS));
    }

    /**
     * Build the arena from scratch: everything inside {@link #footprint} is cleared and rebuilt.
     */
    public static void build(ServerLevel level, BlockPos origin, Arena arena) {
        build(level, origin, arena, false);
    }

    /**
     * {@code keepTerminal} keeps a terminal block already standing at the terminal position.
     */
    private static void build(ServerLevel level, BlockPos origin, Arena arena, boolean keepTerminal) {
        // Both footprint and pad call terminalPosition, so an arena without a start spawn throws
        // here, before any block changes.
        Region footprint = footprint(arena);
        telretra.content.world.BlockPos terminal = terminalPosition(arena);
        BlockPos terminalAt = toLevel(origin, terminal);

        // The terminal is kept only when one actually stands there.
        boolean kept = keepTerminal && level.m_8055_(terminalAt).m_60713_(TelretraContent.TERMINAL);

        // Entities are cleared over the whole footprint, which reaches one layer below the
        // furnished bounds.
        clearEntities(level, box(origin, footprint));

        // Clear the footprint: stone on the bottom layer, air above.
        for (telretra.content.world.BlockPos pos : footprint.positions()) {
            if (kept && pos.equals(terminal)) {
                continue;
            }
            Block block = (pos.y() == footprint.min().y()) ? Blocks.f_50069_ : Blocks.f_50016_;
            level.m_7731_(toLevel(origin, pos), block.m_49966_(), BUILD_FLAGS);
        }

        // The template goes in after the clear so that it overwrites the stone and air. The empty
        // ignore list pastes every block.
        placeTemplate(level, origin, arena, List.of(), BUILD_FLAGS);

        // The pad, outside the furnished bounds: stone below terminal height, then the terminal
        // unless it was kept.
        Region bounds = arena.bounds();
        for (telretra.content.world.BlockPos pos : pad(arena).positions()) {
            // Pad positions inside the bounds are left as the template pasted them.
            if (bounds.contains(pos)) {
                continue;
            }
            // At terminal height only the terminal position gets a block; the rest of that layer
            // stays air from the clear.
            if (pos.y() < terminal.y()) {
                level.m_7731_(toLevel(origin, pos), Blocks.f_50069_.m_49966_(), BUILD_FLAGS);
            } else if (pos.equals(terminal) && !kept) {
                // Flag 2 alone, without the 16 used elsewhere in the build, so neighbour shape
                // updates do run for the terminal.
                level.m_7731_(terminalAt, TelretraContent.TERMINAL.m_49966_(), 2);
            }
        }
    }

    /**
     * Paste the arena's template at the origin.
     */
    public static void placeTemplate(ServerLevel level, BlockPos origin, Arena arena) {
        placeTemplate(level, origin, arena, List.of());
    }

    /**
     * Paste the arena's template at the origin.
     *
     * @param ignored blocks the paste leaves out.
     */
    public static void placeTemplate(ServerLevel level, BlockPos origin, Arena arena, List<Block> ignored) {
        placeTemplate(level, origin, arena, ignored, 2);
    }

    private static void placeTemplate(ServerLevel level, BlockPos origin, Arena arena, List<Block> ignored,
            int flags) {
        StructureTemplate structure = template(level, arena)
                .orElseThrow(() -> new IllegalStateException(
                        "No structure " + arena.template() + " for arena " + arena.id()));
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .m_74392_(true)
                .m_74402_(true);
        // A processor is added only when there is something to leave out.
        if (!ignored.isEmpty()) {
            settings.m_74383_(new BlockIgnoreProcessor(ignored));
        }
        // The flags are 2 from the public overloads, or BUILD_FLAGS when called from build.
        Compat.place(structure, level, origin, settings, 0L, flags);
    }

    /** The structure template the arena names, if the level's template manager has it. */
    public static Optional<StructureTemplate> template(ServerLevel level, Arena arena) {
        return level.m_215082_().m_230407_(new ResourceLocation(arena.template().toString()));
    }

    /**
     * Spawn a mission's bot: its automaton's entity type, at its named spawn, carrying the bot's
     * starting inventory.
     */
    public static MinerEntity spawnMiner(ServerLevel level, BlockPos origin, Arena arena, Mission.Bot bot) {
        Arena.SpawnPoint spawn = arena.spawn(bot.spawn())
                .orElseThrow(() -> new IllegalArgumentException(arena.id() + " has no '" + bot.spawn() + "' spawn"));
        MinerEntity miner = Compat.summon(TelretraContent.automatonType(bot.type()), level);
        // A null result means no miner was created; nothing is placed.
        if (miner == null) {
            throw new IllegalStateException("Automaton entity type cannot be instantiated: " + bot.type());
        }
        miner.placeAt(toLevel(origin, spawn.position()), spawn.facing());
        // Each entry is inserted separately. An unknown item, or one that does not fit, is logged
        // and skipped, and the spawn goes on.
        for (Map.Entry<ContentId, Integer> stack : bot.inventory().entrySet()) {
            var item = BuiltInRegistries.f_257033_
                    .m_6612_(new ResourceLocation(stack.getKey().namespace(), stack.getKey().path()));
            if (item.isEmpty()) {
                // Unknown items are logged and skipped.
                TelretraMod.LOGGER.warn("Unknown item {} in the inventory of {}", stack.getKey(), bot.type());
                continue;
            }
            if (!LevelWorldAccess.insert(miner.inventory(), new ItemStack(item.get(), stack.getValue()))) {
                TelretraMod.LOGGER.warn("The inventory of {} cannot hold {} x {}", bot.type(),
                        stack.getValue(), stack.getKey());
            }
        }
        // The inventory is filled before the miner is handed to the level.
        level.m_7967_(miner);
        return miner;
    }

    /**
     * Rebuild an arena, keeping a standing terminal, spawn the bot again and tell the owner.
     */
    public static MinerEntity reset(ServerLevel level, BlockPos origin, Arena arena, Mission.Bot bot,
            ServerPlayer owner) {
        // A terminal already standing is not overwritten, so its block and block entity survive
        // the reset.
        build(level, origin, arena, true);
        MinerEntity miner = spawnMiner(level, origin, arena, bot);
        // The owner is told only after the rebuild and the spawn succeed; an exception in either
        // skips the message.
        Compat.tell(owner, Texts.translatable(RESET_KEY));
        return miner;
    }

    public static BlockPos toLevel(BlockPos origin, telretra.content.world.BlockPos pos) {
        // A plain offset with no rotation: local coordinates are added to the origin.
        return origin.m_7918_(pos.x(), pos.y(), pos.z());
    }
}
