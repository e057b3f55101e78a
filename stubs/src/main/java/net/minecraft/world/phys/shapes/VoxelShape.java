// Stand-in for Minecraft's VoxelShape: a block's collision shape, kept as one box or none.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

public final class VoxelShape {
    private final @Nullable AABB box;

    VoxelShape(@Nullable AABB box) {
        this.box = box;
    }

    public VoxelShape m_83216_(double dx, double dy, double dz) {
        return box == null ? this : new VoxelShape(box.move(dx, dy, dz));
    }

    public boolean m_83281_() {
        return box == null;
    }

    /** The box, or null when empty. */
    public @Nullable AABB bounds() {
        return box;
    }
}
