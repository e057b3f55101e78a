/*
 * Static wrappers that forward to server, level, player and entity calls. Most methods are a
 * single forward. sendToSpawn combines Spawn.at with a teleport deferred to a scheduled task,
 * reachesBlock goes through Reach, and fullBlocks and the two entities overloads do a little work
 * of their own. The class holds no state and cannot be instantiated.
 */
package telretra.compat.world;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class Compat {
    private Compat() {
    }

    public static void tell(ServerPlayer player, Component message) {
        player.m_213846_(message);
    }

    /**
     * Returns whatever type.m_20615_ gives for the level, which may be null as the annotation
     * allows, so callers must check before using the entity.
     */
    public static <T extends Entity> @Nullable T summon(EntityType<T> type, ServerLevel level) {
        return type.m_20615_(level);
    }

    public static <T extends Entity> @Nullable T summonFromItem(EntityType<T> type, ServerLevel level) {
        return type.m_20615_(level);
    }

    public static boolean place(
            StructureTemplate template,
            ServerLevelAccessor level,
            BlockPos origin,
            StructurePlaceSettings settings,
            long seed,
            int flags
    ) {
        // The origin is passed twice to m_230328_, and the seed is wrapped in a RandomSource
        // before the call; the boolean result is returned unchanged.
        return template.m_230328_(level, origin, origin, settings, RandomSource.m_216335_(seed), flags);
    }

    public static void blockEvent(
            ServerLevel level,
            BlockEvent event,
            BlockPos at,
            Entity actor,
            BlockState state
    ) {
        // DESTROY maps to GameEvent.f_157794_, and every other value, which here means PLACE, maps
        // to f_157797_; the context carries both the acting entity and the block state.
        level.m_220407_(
                event == BlockEvent.DESTROY ? GameEvent.f_157794_ : GameEvent.f_157797_,
                at,
                GameEvent.Context.m_223719_(actor, state)
        );
    }

    public static void sendToSpawn(ServerPlayer player, ServerLevel level) {
        // Position and yaw are worked out now, on the caller's thread, and only the teleport
        // itself is deferred.
        BlockPos at = Spawn.at(player, level);
        float yaw = level.m_220361_();
        MinecraftServer server = level.m_7654_();
        // The teleport runs as a TickTask queued on the server with the tick count read from
        // m_129921_. By the time it runs the player may no longer qualify, so the task checks
        // m_213877_ first and does nothing if it is true. Adding 0.5 to x and z centres the player
        // on the block, and pitch is reset to zero.
        server.m_6937_(new TickTask(server.m_129921_(), () -> {
            if (!player.m_213877_()) {
                player.m_8999_(level, at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, yaw, 0.0f);
            }
        }));
    }

    public static Optional<UUID> singleplayerOwner(MinecraftServer server) {
        GameProfile profile = server.m_236731_();
        // Yields an empty Optional when m_236731_ returns no profile, and otherwise the profile's
        // id.
        return profile == null ? Optional.empty() : Optional.of(profile.getId());
    }

    public static boolean reachesBlock(ServerPlayer player, BlockPos pos, double buffer) {
        return Reach.block(player, pos, buffer);
    }

    public static void teleport(ServerPlayer player, ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        player.m_8999_(level, x, y, z, yaw, pitch);
    }

    public static Vec3 spawnAt(ServerPlayer player, ServerLevel level) {
        return Vec3.m_82539_(Spawn.at(player, level));
    }

    public static float spawnYaw(ServerLevel level) {
        return level.m_220361_();
    }

    public static boolean replaceable(BlockState state) {
        return state.m_247087_();
    }

    public static boolean ticksWithEntities(ServerLevel level, long chunk) {
        // The chunk argument is a packed long; both checks must hold, and the second one is made
        // on the position derived from the unpacked ChunkPos.
        return level.m_143319_(chunk) && level.m_143340_(new ChunkPos(chunk).m_45615_());
    }

    public static boolean isSingleplayerOwner(MinecraftServer server, ServerPlayer player) {
        return server.m_7779_(player.m_36316_());
    }

    public static AABB fullBlocks(BlockPos first, BlockPos second) {
        // Treats the two positions as opposite corner blocks in any order and covers them whole.
        // For example, (3,5,1) and (1,2,4) give a box from (1,2,1) to (4,6,5), because the upper
        // bound on each axis is the larger coordinate plus one.
        return new AABB(
                Math.min(first.m_123341_(), second.m_123341_()),
                Math.min(first.m_123342_(), second.m_123342_()),
                Math.min(first.m_123343_(), second.m_123343_()),
                Math.max(first.m_123341_(), second.m_123341_()) + 1,
                Math.max(first.m_123342_(), second.m_123342_()) + 1,
                Math.max(first.m_123343_(), second.m_123343_()) + 1
        );
    }

    public static <T extends Entity> List<T> entities(ServerLevel level, Class<T> type, Predicate<? super T> filter) {
        // The result is copied into a new ArrayList, so the caller may change it without touching
        // the list the level returned.
        return new ArrayList<>(level.m_143280_(EntityTypeTest.m_156916_(type), filter));
    }

    public static <T extends Entity> List<T> entities(ServerLevel level, Class<T> type, AABB box, Predicate<? super T> filter) {
        return new ArrayList<>(level.m_142425_(EntityTypeTest.m_156916_(type), box, filter));
    }
}
