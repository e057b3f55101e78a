// Stand-in for Minecraft's ServerLevel: a server dimension with its players, forced chunks and saved data.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.jspecify.annotations.Nullable;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<Long> forced = new LinkedHashSet<>();
    private BlockPos spawn;
    private float spawnAngle;

    /** A level of the server; its saved data lives in dataFolder. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, int floorY, Path dataFolder) {
        super(dimension, type, false, floorY);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder);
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

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    public StructureTemplateManager m_215082_() {
        return server.m_236738_();
    }

    public BlockPos m_220360_() {
        return spawn;
    }

    public float m_220361_() {
        return spawnAngle;
    }

    public void m_8733_(BlockPos pos, float angle) {
        this.spawn = pos.m_7949_();
        this.spawnAngle = angle;
    }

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

    public boolean m_143319_(long chunk) {
        return true;
    }

    public boolean m_143340_(BlockPos pos) {
        return true;
    }

    public int m_8767_(ParticleOptions particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return 0;
    }

    public @Nullable Entity m_8791_(UUID id) {
        return entities().stream().filter(e -> e.m_20148_().equals(id)).findFirst().orElse(null);
    }

    public List<ServerPlayer> m_8795_(Predicate<? super ServerPlayer> filter) {
        return players.stream().filter(p -> !p.m_213877_() && filter.test(p)).toList();
    }

    public List<ServerPlayer> m_6907_() {
        return List.copyOf(players);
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
