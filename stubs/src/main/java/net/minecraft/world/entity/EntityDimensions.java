// Stand-in for Minecraft's EntityDimensions: an entity's width and height.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record EntityDimensions(float width, float height) {
    public AABB m_20393_(Vec3 feet) {
        double half = width / 2.0;
        return new AABB(feet.f_82479_ - half, feet.f_82480_, feet.f_82481_ - half,
                feet.f_82479_ + half, feet.f_82480_ + height, feet.f_82481_ + half);
    }
}
