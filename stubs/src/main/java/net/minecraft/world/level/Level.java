// Stand-in for Minecraft's Level: one dimension's block states, block entities and entities, kept in memory and saved.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final boolean clientSide;
    private final int floorY;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    /* Block entities read from a save: their onLoad runs at the level's next tick, as the game does. */
    private final List<BlockEntity> freshBlockEntities = new ArrayList<>();
    private final WorldBorder border = new WorldBorder();
    private long gameTime;

    /** A level; below floorY every unset block is stone (Integer.MIN_VALUE for none). */
    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean clientSide, int floorY) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.clientSide = clientSide;
        this.floorY = floorY;
    }

    /**
     * Always null in this stub, where a server-side level in the game returns the server that runs
     * it.
     */
    public @Nullable MinecraftServer m_7654_() {
        return null;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public DimensionType m_6042_() {
        return dimensionType;
    }

    public boolean m_5776_() {
        return clientSide;
    }

    public long m_46467_() {
        return gameTime;
    }

    public int m_141937_() {
        return dimensionType.f_156647_();
    }

    public int m_151558_() {
        return dimensionType.f_156647_() + dimensionType.f_156648_();
    }

    public boolean m_46739_(BlockPos pos) {
        return pos.m_123342_() >= m_141937_() && pos.m_123342_() < m_151558_()
                && Math.abs(pos.m_123341_()) < 30_000_000 && Math.abs(pos.m_123343_()) < 30_000_000;
    }

    /**
     * Any position inside the world bounds counts as loaded here, where the game asks whether the
     * chunk holding it is loaded.
     */
    public boolean m_46749_(BlockPos pos) {
        return m_46739_(pos);
    }

    public WorldBorder m_6857_() {
        return border;
    }

    /**
     * Builds a new chunk object on each call, where the game hands back the chunk it already
     * holds.
     */
    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        return new LevelChunk(this, chunkX, chunkZ);
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        if (state != null) {
            return state;
        }
        return pos.m_123342_() < floorY && m_46739_(pos) ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_();
    }

    /** Sets a block; a new entity block gets its block entity, a replaced one loses it. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored: no neighbour updates, no update sent to clients and no onPlace or
        // onRemove block callbacks happen in this stub, unlike the game.
        if (!m_46739_(pos)) {
            return false;
        }
        BlockPos at = pos.m_7949_();
        BlockState old = m_8055_(at);
        if (old == state) {
            return false;
        }
        blocks.put(at, state);
        BlockEntity entity = blockEntities.get(at);
        if (entity != null && old.m_60734_() != state.m_60734_()) {
            blockEntities.remove(at);
            entity.m_7651_();
            entity = null;
        }
        if (entity != null) {
            entity.m_155250_(state);
        } else if (state.m_60734_() instanceof EntityBlock block) {
            BlockEntity created = block.m_142194_(at, state);
            if (created != null) {
                created.m_142339_(this);
                blockEntities.put(at, created);
                created.onLoad();
            }
        }
        return true;
    }

    @Override
    public @Nullable BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** The blocks set in the level, by position. */
    protected Map<BlockPos, BlockState> placed() {
        return blocks;
    }

    /** The block entities of the level. */
    public List<BlockEntity> blockEntities() {
        return List.copyOf(blockEntities.values());
    }

    public boolean m_7967_(Entity entity) {
        if (entity.m_213877_() || entities.values().stream().anyMatch(e -> e.m_20148_().equals(entity.m_20148_()))) {
            return false;
        }
        entity.setLevel(this);
        entities.put(entity.m_19879_(), entity);
        return true;
    }

    /** Takes an entity out of the level without removing it from the game. */
    public void forget(Entity entity) {
        entities.remove(entity.m_19879_());
    }

    public @Nullable Entity m_6815_(int id) {
        Entity entity = entities.get(id);
        return entity == null || entity.m_213877_() ? null : entity;
    }

    /** The entities in the level, removed ones excluded. */
    public List<Entity> entities() {
        return entities.values().stream().filter(e -> !e.m_213877_()).toList();
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        return m_142425_(EntityTypeTest.m_156916_(type), box, filter);
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, entity -> true);
    }

    public <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities()) {
            T cast = test.m_141992_(entity);
            if (cast != null && entity.m_20191_().intersects(box) && filter.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }

    /** No block with a collision shape meets the box. */
    public boolean m_45756_(@Nullable Entity entity, AABB box) {
        // Ignores the entity, other entities and the world border, and counts a block as blocking
        // whenever its collision shape is not empty, where the game tests the shape's actual
        // geometry against the box.
        for (int x = (int) Math.floor(box.f_82288_); x < Math.ceil(box.f_82291_); x++) {
            for (int y = (int) Math.floor(box.f_82289_); y < Math.ceil(box.f_82292_); y++) {
                for (int z = (int) Math.floor(box.f_82290_); z < Math.ceil(box.f_82293_); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!m_8055_(pos).m_60812_(this, pos).m_83281_()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public boolean m_45786_(Entity entity) {
        return m_45756_(entity, entity.m_20191_());
    }

    /** No entity that blocks building meets the shape. */
    public boolean m_5450_(@Nullable Entity except, VoxelShape shape) {
        // Tests entities against the shape's bounding box only, where the game checks them against
        // the shape itself.
        AABB box = shape.bounds();
        return box == null || entities().stream().noneMatch(e -> e != except && e.blocksBuilding() && e.m_20191_().intersects(box));
    }

    /**
     * This and the sound, particle, block update, level event, break progress and game event
     * methods after it do nothing in this stub, where the game plays them or passes them to
     * clients and listeners.
     */
    public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_6263_(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void m_7260_(BlockPos pos, BlockState old, BlockState now, int flags) {
    }

    public void m_46796_(int event, BlockPos pos, int data) {
    }

    public void m_6801_(int breaker, BlockPos pos, int progress) {
    }

    public void m_220407_(GameEvent event, BlockPos pos, GameEvent.Context context) {
    }

    /** The blocks set, the block entities and the entities other than players, as the level's chunks save them. */
    public CompoundTag writeChunks() {
        ListTag blockList = new ListTag();
        blocks.forEach((pos, state) -> {
            CompoundTag block = NbtUtils.m_129202_(state);
            block.putInt("x", pos.m_123341_());
            block.putInt("y", pos.m_123342_());
            block.putInt("z", pos.m_123343_());
            blockList.add(block);
        });
        ListTag blockEntityList = new ListTag();
        blockEntities.values().forEach(entity -> blockEntityList.add(entity.m_187480_()));
        ListTag entityList = new ListTag();
        for (Entity entity : entities()) {
            if (entity instanceof Player) {
                continue;
            }
            CompoundTag saved = new CompoundTag();
            saved.putString("id", BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString());
            entityList.add(entity.m_20240_(saved));
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Time", LongTag.valueOf(gameTime));
        tag.m_128365_("Blocks", blockList);
        tag.m_128365_("BlockEntities", blockEntityList);
        tag.m_128365_("Entities", entityList);
        return tag;
    }

    /** A lookup of a registry's entries by key; the blocks' is the only one read. */
    @SuppressWarnings("unchecked")
    public <T> HolderGetter<T> m_246945_(ResourceKey<? extends Registry<? extends T>> registry) {
        // Only the block registry can be looked up in this stub; the game's level returns a lookup
        // for any registry it holds.
        if (!registry.equals(Registries.f_256747_)) {
            throw new UnsupportedOperationException("No lookup of " + registry);
        }
        return (HolderGetter<T>) BuiltInRegistries.f_256975_.m_255303_();
    }

    /** Reads what {@link #writeChunks} wrote: blocks, then their block entities, then the entities. */
    public void readChunks(CompoundTag tag) {
        gameTime = tag.m_128423_("Time") instanceof NumericTag time ? time.getAsNumber().longValue() : 0L;
        HolderGetter<Block> blockLookup = m_246945_(Registries.f_256747_);
        for (Tag saved : tag.m_128437_("Blocks", Tag.TAG_COMPOUND)) {
            CompoundTag block = (CompoundTag) saved;
            blocks.put(new BlockPos(block.getInt("x"), block.getInt("y"), block.getInt("z")), NbtUtils.m_247651_(blockLookup, block));
        }
        for (Tag saved : tag.m_128437_("BlockEntities", Tag.TAG_COMPOUND)) {
            CompoundTag data = (CompoundTag) saved;
            BlockPos pos = new BlockPos(data.getInt("x"), data.getInt("y"), data.getInt("z"));
            BlockState state = m_8055_(pos);
            if (state.m_60734_() instanceof EntityBlock block) {
                BlockEntity created = block.m_142194_(pos, state);
                if (created != null) {
                    created.m_142339_(this);
                    created.m_142466_(data);
                    blockEntities.put(pos, created);
                    freshBlockEntities.add(created);
                }
            }
        }
        for (Tag saved : tag.m_128437_("Entities", Tag.TAG_COMPOUND)) {
            CompoundTag data = (CompoundTag) saved;
            EntityType<?> type = BuiltInRegistries.f_256780_.m_6612_(new ResourceLocation(data.getString("id"))).orElse(null);
            Entity entity = type == null ? null : type.m_20615_(this);
            if (entity != null) {
                entity.m_20258_(data);
                m_7967_(entity);
            }
        }
    }

    /** One tick: block entities read from a save load, time advances, then each entity ticks and removed ones leave. */
    public void tickEntities() {
        List<BlockEntity> fresh = List.copyOf(freshBlockEntities);
        freshBlockEntities.clear();
        fresh.forEach(BlockEntity::onLoad);
        gameTime++;
        for (Entity entity : List.copyOf(entities.values())) {
            if (!entity.m_213877_()) {
                entity.f_19854_ = entity.m_20185_();
                entity.f_19855_ = entity.m_20186_();
                entity.f_19856_ = entity.m_20189_();
                entity.f_19797_++;
                entity.m_8119_();
            }
        }
        entities.values().removeIf(Entity::m_213877_);
    }
}
