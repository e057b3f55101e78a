package telretra.common.terminal;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraContent;
import telretra.common.TelretraMod;
import telretra.common.automaton.MinerEntity;
import telretra.common.mirror.MirrorSync;
import telretra.common.persistence.Kept;
import telretra.common.persistence.ProjectData;
import telretra.common.persistence.TelretraCodecs;
import telretra.compat.base.TelretraBlockEntity;
import telretra.compat.data.DataIn;
import telretra.compat.data.DataOut;
import telretra.compat.world.Compat;
import telretra.lang.profile.LanguageProfile;

/**
 * A terminal's stored truth: its project files, the language profile it compiles against and the
 * miner it is linked to. The files and the profile travel with the block when it is broken.
 *
 * <p>A project this build cannot read is kept raw: it is written back untouched, and every change
 * to the files refuses. Every change that lands is pushed to the disk mirror, when one runs.
 *
 * <p>A terminal without a link works with the nearest miner within {@link #RANGE}.
 */
public final class TerminalBlockEntity extends TelretraBlockEntity {

    /** How far, on each axis, blocks and miners count as around a position; covers a construction zone. */
    public static final int RANGE = 32;

    /** The program a fresh terminal holds. */
    public static final String DEFAULT_PROGRAM =
            "#include <telretra/bot.h>\n\nint main(void) {\n  bot_say(\"Hello, Telretra!\");\n  bot_move_forward();\n  return 0;\n}\n";

    private static final String PROJECT_KEY = "telretra_project";
    private static final String PROFILE_KEY = "telretra_profile";
    private static final String MINER_KEY = "telretra_miner";

    private static final Codec<Kept<ProjectData>> KEPT = Kept.codec(ProjectData.CODEC,
            reason -> TelretraMod.LOGGER.warn("Terminal project kept raw, read-only until a build that reads it: {}", reason));

    private static final Kept<ProjectData> FRESH = Kept.of(ProjectData.of(Map.of("main.c", DEFAULT_PROGRAM)));

    private Kept<ProjectData> project = FRESH;
    private String profile = LanguageProfile.SANDBOX_ID;
    private @Nullable UUID linked;

    public TerminalBlockEntity(BlockPos pos, BlockState state) {
        super(TelretraContent.TERMINAL_BLOCK_ENTITY, pos, state);
    }

    /** The project's files by path; none while the project is kept raw. */
    public Map<String, String> files() {
        return project.value().<Map<String, String>>map(ProjectData::files).orElse(Map.of());
    }

    /** The text of {@code path}, empty when there is no such file. */
    public String text(String path) {
        return files().getOrDefault(path, "");
    }

    /** Whether the stored project could not be read by this build and is kept raw. */
    public boolean projectKeptRaw() {
        return project instanceof Kept.Raw<ProjectData>;
    }

    /** Whether the terminal holds a project of its own: anything but the default program (a raw one counts). */
    public boolean carriesProject() {
        Map<String, String> files = files();
        return projectKeptRaw() || (!files.isEmpty() && !files.equals(Map.of("main.c", DEFAULT_PROGRAM)));
    }

    /** Writes {@code text} to {@code path}; false when the project is kept raw or would break its limits. */
    public boolean write(String path, String text) {
        if (projectKeptRaw()) return false;
        Map<String, String> files = new TreeMap<>(files());
        files.put(path, text);
        return change(files, path);
    }

    /** Deletes {@code path}; false when it is absent or protected, or the project is kept raw. */
    public boolean delete(String path) {
        if (projectKeptRaw() || FileOperations.refuseDelete(files().keySet(), path).isPresent()) return false;
        Map<String, String> files = new TreeMap<>(files());
        files.remove(path);
        return change(files, path);
    }

    /** Renames {@code from} to {@code to}; false when the rename is refused or the project is kept raw. */
    public boolean rename(String from, String to) {
        if (projectKeptRaw() || FileOperations.refuseRename(files().keySet(), from, to).isPresent()) return false;
        Map<String, String> files = new TreeMap<>(files());
        files.put(to, files.remove(from));
        return change(files, from);
    }

    /** Replaces the whole project; false when the project is kept raw. */
    public boolean replaceFiles(ProjectData replacement) {
        if (projectKeptRaw()) return false;
        return change(replacement.files(), "*");
    }

    /** Stores {@code files} when they make a valid project, then tells the mirror about {@code path}. */
    private boolean change(Map<String, String> files, String path) {
        ProjectData changed;
        try {
            changed = ProjectData.of(files);
        } catch (IllegalArgumentException e) {
            return false;
        }
        project = Kept.of(changed);
        m_6596_();
        if (m_58904_() instanceof ServerLevel level) {
            MirrorSync.of(level.m_7654_()).ifPresent(sync -> sync.changed(this, path));
        }
        return true;
    }

    /** The id of the language profile the terminal compiles against. */
    public String profile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
        m_6596_();
    }

    /** Links the terminal to the automaton {@code miner}. */
    public void link(UUID miner) {
        this.linked = miner;
        m_6596_();
    }

    /**
     * The miner the terminal works with: the linked one while it is loaded in {@code level}, or,
     * with no link, the nearest miner.
     */
    public Optional<MinerEntity> boundMiner(ServerLevel level) {
        if (linked != null) return linkedMiner(level, linked);
        return nearestMiner(level, m_58899_());
    }

    /**
     * The miner the terminal works with for {@code player}: the linked one while it is loaded in
     * {@code level}, or, with no link, the nearest miner the player may control.
     */
    public Optional<MinerEntity> boundMiner(ServerLevel level, UUID player) {
        if (linked != null) return linkedMiner(level, linked);
        return nearest(miners(level, m_58899_()).stream().filter(miner -> miner.canControl(player)).toList(),
                m_58899_(), MinerEntity::blockPos);
    }

    private static Optional<MinerEntity> linkedMiner(ServerLevel level, UUID miner) {
        return level.m_8791_(miner) instanceof MinerEntity found && !found.m_213877_()
                ? Optional.of(found) : Optional.empty();
    }

    /** The terminal around {@code miner} that works with it for {@code player}, the nearest if several do. */
    public static Optional<TerminalBlockEntity> forMiner(ServerLevel level, MinerEntity miner, UUID player) {
        List<TerminalBlockEntity> bound = around(level, miner.blockPos(), TerminalBlockEntity.class).stream()
                .filter(terminal -> terminal.boundMiner(level, player).filter(miner::equals).isPresent())
                .toList();
        return nearest(bound, miner.blockPos(), TerminalBlockEntity::m_58899_);
    }

    /** The nearest loaded miner within {@link #RANGE} of {@code pos}. */
    public static Optional<MinerEntity> nearestMiner(ServerLevel level, BlockPos pos) {
        return nearest(miners(level, pos), pos, MinerEntity::blockPos);
    }

    private static List<MinerEntity> miners(ServerLevel level, BlockPos pos) {
        return Compat.entities(level, MinerEntity.class,
                Compat.fullBlocks(pos.m_7918_(-RANGE, -RANGE, -RANGE), pos.m_7918_(RANGE, RANGE, RANGE)),
                miner -> !miner.m_213877_());
    }

    /**
     * The loaded block entities of {@code type} within {@link #RANGE} of {@code center} on each axis.
     */
    public static <T extends BlockEntity> List<T> around(ServerLevel level, BlockPos center, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (int chunkX = (center.m_123341_() - RANGE) >> 4; chunkX <= (center.m_123341_() + RANGE) >> 4; chunkX++) {
            for (int chunkZ = (center.m_123343_() - RANGE) >> 4; chunkZ <= (center.m_123343_() + RANGE) >> 4; chunkZ++) {
                // Only chunks already loaded are searched; none is loaded for the search.
                if (!level.m_46749_(new BlockPos(chunkX << 4, center.m_123342_(), chunkZ << 4))) continue;
                for (BlockEntity entity : level.m_6325_(chunkX, chunkZ).m_62954_().values()) {
                    BlockPos at = entity.m_58899_();
                    if (type.isInstance(entity)
                            && Math.abs(at.m_123341_() - center.m_123341_()) <= RANGE
                            && Math.abs(at.m_123342_() - center.m_123342_()) <= RANGE
                            && Math.abs(at.m_123343_() - center.m_123343_()) <= RANGE) {
                        found.add(type.cast(entity));
                    }
                }
            }
        }
        return found;
    }

    private static <T> Optional<T> nearest(List<T> candidates, BlockPos from, Function<T, BlockPos> at) {
        return candidates.stream().min(Comparator.comparingLong(candidate -> distanceSquared(at.apply(candidate), from)));
    }

    private static long distanceSquared(BlockPos a, BlockPos b) {
        long dx = a.m_123341_() - b.m_123341_();
        long dy = a.m_123342_() - b.m_123342_();
        long dz = a.m_123343_() - b.m_123343_();
        return dx * dx + dy * dy + dz * dz;
    }

    /** Queues the terminal for reconciling with its mirror folder once it is loaded on the server. */
    @Override
    public void onLoad() {
        super.onLoad();
        if (m_58904_() instanceof ServerLevel level) {
            MirrorSync.of(level.m_7654_()).ifPresent(sync -> sync.loaded(this));
        }
    }

    @Override
    public void loadData(DataIn in) {
        readProject(in);
        this.linked = in.get(MINER_KEY, TelretraCodecs.UUID_INTS).orElse(null);
    }

    @Override
    public void saveData(DataOut out) {
        writeProject(out);
        out.putNullable(MINER_KEY, TelretraCodecs.UUID_INTS, linked);
    }

    @Override
    public boolean carries() {
        return true;
    }

    @Override
    public void saveCarried(DataOut out) {
        writeProject(out);
    }

    @Override
    public void loadCarried(DataIn in) {
        readProject(in);
    }

    private void readProject(DataIn in) {
        this.project = in.get(PROJECT_KEY, KEPT).orElse(FRESH);
        this.profile = in.getString(PROFILE_KEY).orElse(LanguageProfile.SANDBOX_ID);
    }

    private void writeProject(DataOut out) {
        out.put(PROJECT_KEY, KEPT, project);
        out.putString(PROFILE_KEY, profile);
    }
}
