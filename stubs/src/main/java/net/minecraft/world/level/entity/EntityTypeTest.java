// Stand-in for Minecraft's EntityTypeTest: picks entities of a class.
package net.minecraft.world.level.entity;

import org.jspecify.annotations.Nullable;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> m_156916_(Class<T> type) {
        return entity -> type.isInstance(entity) ? type.cast(entity) : null;
    }

    @Nullable T m_141992_(B entity);
}
