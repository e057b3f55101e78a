/*
 * Picks a block position at which to place a player near the level's shared spawn point. When the
 * level and game-type checks allow it, at walks every cell of a square around that point in a
 * scattered order and takes the first cell where ground finds a standing surface and roomFor finds
 * space for the player's standing box. Otherwise, or if no cell qualifies, fixed adjusts the
 * shared point up and down until it reaches a fitting height.
 */
package telretra.compat.world;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

final class Spawn {
    private Spawn() {
    }

    static BlockPos at(ServerPlayer player, ServerLevel level) {
        BlockPos shared = level.m_220360_();
        MinecraftServer server = level.m_7654_();
        if (!level.m_6042_().f_223549_() || server.m_129910_().m_5464_() == GameType.ADVENTURE) {
            return fixed(player, level, shared);
        }

        // The radius is at least zero, is capped by the border value when that is smaller, and
        // becomes 1 whenever the border value is 1 or less, so the square always has at least one
        // cell.
        int radius = Math.max(0, server.m_129803_(level));
        int border = Mth.m_14107_(level.m_6857_().m_61941_(shared.m_123341_(), shared.m_123343_()));
        if (border < radius) {
            radius = border;
        }
        if (border <= 1) {
            radius = 1;
        }

        int diameter = radius * 2 + 1;
        // The area is computed in long so that a very large radius cannot overflow before it is
        // clamped to Integer.MAX_VALUE.
        long area = (long) diameter * (long) diameter;
        int count = area > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) area;
        // Walk the cells of the square in a scattered order, starting at a random one
        int step = count <= 16 ? count - 1 : 17;
        while (count > 16 && gcd(step, count) != 1) {
            step++;
        }
        int start = ThreadLocalRandom.current().nextInt(count);
        for (int i = 0; i < count; i++) {
            // The long product keeps step·i from overflowing. Columns run along x and rows along
            // z, so with radius 10 cell 0 maps to offset (−10,−10) and cell 440 maps to (+10,+10).
            int cell = (int) ((start + (long) step * i) % count);
            BlockPos candidate = ground(
                    level,
                    shared.m_123341_() + cell % diameter - radius,
                    shared.m_123343_() + cell / diameter - radius
            );
            if (candidate != null && roomFor(player, level, candidate)) {
                return candidate;
            }
        }
        return fixed(player, level, shared);
    }

    /**
     * Euclid's algorithm; gcd(n, 0) returns n.
     */
    private static int gcd(int a, int b) {
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return a;
    }

    private static BlockPos fixed(ServerPlayer player, ServerLevel level, BlockPos suggestion) {
        BlockPos.MutableBlockPos pos = suggestion.m_122032_();
        // First climbs while the player does not fit, stopping at the height limit from m_151558_.
        // It then descends while the player does fit, stopping at m_141937_, and finally steps
        // back up one block from where the descent stopped. The position is mutable, so each step
        // changes it in place.
        while (!roomFor(player, level, pos) && pos.m_123342_() < level.m_151558_()) {
            pos.m_122173_(Direction.UP);
        }
        while (roomFor(player, level, pos) && pos.m_123342_() > level.m_141937_()) {
            pos.m_122173_(Direction.DOWN);
        }
        return pos.m_122173_(Direction.UP).m_7949_();
    }

    private static boolean roomFor(ServerPlayer player, ServerLevel level, BlockPos feet) {
        // Builds the player's box for Pose.STANDING at the feet position and asks level.m_45756_
        // about that box, so the player's current pose does not affect the answer.
        return level.m_45756_(player, player.m_6972_(Pose.STANDING).m_20393_(Vec3.m_82539_(feet)));
    }

    private static @Nullable BlockPos ground(ServerLevel level, int x, int z) {
        // x & 15 and z & 15 give in-chunk columns 0–15 for negative coordinates too; for example,
        // −1 maps to 15.
        LevelChunk chunk = level.m_6325_(SectionPos.m_123171_(x), SectionPos.m_123171_(z));
        int top = level.m_6042_().f_63856_()
                ? level.m_7726_().m_8481_().m_142051_(level)
                : chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15);
        // Columns whose top lies below m_141937_ give no candidate.
        if (top < level.m_141937_()) {
            return null;
        }
        int surface = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
        // Rejects the column when its WORLD_SURFACE height is no higher than top yet above its
        // OCEAN_FLOOR height.
        if (surface <= top && surface > chunk.m_5885_(Heightmap.Types.OCEAN_FLOOR, x & 15, z & 15)) {
            return null;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The scan runs down from one above top and stops early, returning null, at the first
        // state whose m_60819_().m_76178_() is false. It returns the position just above the first
        // block whose shape passes Block.m_49918_ for the upward face.
        for (int y = top + 1; y >= level.m_141937_(); y--) {
            pos.m_122178_(x, y, z);
            BlockState state = level.m_8055_(pos);
            if (!state.m_60819_().m_76178_()) {
                break;
            }
            if (Block.m_49918_(state.m_60812_(level, pos), Direction.UP)) {
                return pos.m_7494_().m_7949_();
            }
        }
        return null;
    }
}
