// Stand-in for Minecraft's ServerLevel: a server dimension with its players, forced chunks and saved data.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.jspecify.annotations.Nullable;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    /* Beside the data folder: the level's blocks, block entities and entities. */
    private final Path chunksFile;
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<Long> forced = new LinkedHashSet<>();
    private final BlockPos spawn;
    private final RandomSource random;

    /** A level of the server; its saved data lives in dataFolder. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, int floorY, Path dataFolder) {
        super(dimension, type, false, floorY);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder);
        this.chunksFile = dataFolder.resolveSibling("chunks.dat");
        this.random = RandomSource.m_216335_(server.m_129910_().seed());
        this.spawn = new BlockPos(0, floorY == Integer.MIN_VALUE ? 64 : floorY, 0);
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public ServerLevel m_6018_() {
        return this;
    }

    public long m_7328_() {
        return server.m_129910_().seed();
    }

    /** Reads the level's saved blocks, block entities and entities, if it was saved before. */
    public void loadChunks() {
        if (Files.exists(chunksFile)) {
            try {
                readChunks(NbtIo.readCompressed(chunksFile));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not load " + chunksFile, e);
            }
        }
    }

    /** Writes the level's blocks, block entities and entities. */
    public void saveChunks() {
        try {
            Files.createDirectories(chunksFile.getParent());
            NbtIo.writeCompressed(writeChunks(), chunksFile);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save " + chunksFile, e);
        }
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    public StructureTemplateManager m_215082_() {
        return server.m_236738_();
    }

    /**
     * Fixed here at the floor height (64 without one); the game keeps a changeable spawn point in
     * the level data.
     */
    public BlockPos m_220360_() {
        return spawn;
    }

    /**
     * Always 0; the game reads the spawn angle from the level data.
     */
    public float m_220361_() {
        return 0.0F;
    }

    /**
     * Only records the chunk in the set; the game also adds or removes a ticket that keeps the
     * chunk loaded.
     */
    public boolean m_8602_(int chunkX, int chunkZ, boolean add) {
        long packed = ChunkPos.m_45589_(chunkX, chunkZ);
        return add ? forced.add(packed) : forced.remove(packed);
    }

    public ForcedChunks m_8902_() {
        return new ForcedChunks(forced.stream().mapToLong(Long::longValue).toArray());
    }

    /** The forced chunks, packed as longs. */
    public record ForcedChunks(long[] packed) {
        public long[] toLongArray() {
            return packed.clone();
        }
    }

    /**
     * Always true here, whereas the game answers from which chunks are loaded and ticking.
     */
    public boolean m_143319_(long chunk) {
        return true;
    }

    public boolean m_143340_(BlockPos pos) {
        return true;
    }

    /**
     * Sends nothing and returns 0; the game sends to nearby players and returns how many.
     */
    public int m_8767_(ParticleOptions particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return 0;
    }

    public @Nullable Entity m_8791_(UUID id) {
        return entities().stream().filter(e -> e.m_20148_().equals(id)).findFirst().orElse(null);
    }

    public List<ServerPlayer> m_8795_(Predicate<? super ServerPlayer> filter) {
        return players.stream().filter(p -> !p.m_213877_() && filter.test(p)).toList();
    }

    public <T extends Entity> List<? extends T> m_143280_(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities()) {
            T cast = test.m_141992_(entity);
            if (cast != null && filter.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }

    /** The level's random. */
    public RandomSource m_213780_() {
        return random;
    }

    /**
     * Random ticks: each set block whose state takes them gets one with the chance the game gives it
     * (three picks in each 16-block cube per tick).
     */
    public void tickBlocks() {
        List<Map.Entry<BlockPos, BlockState>> picked = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockState> entry : placed().entrySet()) {
            BlockState state = entry.getValue();
            // The chance is fixed at 3 in 4096 per block; the game reads the randomTickSpeed game
            // rule.
            if (state.m_60734_().m_6724_(state) && random.m_188503_(4096) < 3) {
                picked.add(Map.entry(entry.getKey(), state));
            }
        }
        for (Map.Entry<BlockPos, BlockState> entry : picked) {
            entry.getValue().m_60734_().m_213898_(entry.getValue(), this, entry.getKey(), random);
        }
    }

    /** A player enters this level. */
    public void addPlayer(ServerPlayer player) {
        players.add(player);
        m_7967_(player);
    }

    /** A player leaves this level. */
    public void removePlayer(ServerPlayer player) {
        players.remove(player);
        forget(player);
    }
}
