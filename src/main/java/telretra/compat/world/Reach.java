/*
 * Tests whether a block or box lies within a player's reach, measured from the eye position, plus
 * an extra buffer distance.
 */
package telretra.compat.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Reach {
    private Reach() {
    }

    public static boolean block(Player player, BlockPos pos, double buffer) {
        return within(player, new AABB(pos), Ranges.block(player) + buffer);
    }

    public static boolean entity(Player player, AABB box, double buffer) {
        return within(player, box, Ranges.entity(player) + buffer);
    }

    /**
     * On each axis the gap is the larger of the distance below one box bound, zero, and the
     * distance past the other bound, so an eye inside the box's span on that axis contributes
     * zero. The squared sum is compared strictly against the squared range; for example, a range
     * of 5.5 allows any squared distance below 30.25.
     */
    private static boolean within(Player player, AABB box, double range) {
        Vec3 eye = player.m_146892_();
        double dx = Math.max(Math.max(box.f_82288_ - eye.f_82479_, 0.0), eye.f_82479_ - box.f_82291_);
        double dy = Math.max(Math.max(box.f_82289_ - eye.f_82480_, 0.0), eye.f_82480_ - box.f_82292_);
        double dz = Math.max(Math.max(box.f_82290_ - eye.f_82481_, 0.0), eye.f_82481_ - box.f_82293_);
        return dx * dx + dy * dy + dz * dz < range * range;
    }
}
