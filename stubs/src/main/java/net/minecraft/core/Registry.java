// Stand-in for Minecraft's Registry: ids to values and back.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    Optional<T> m_6612_(ResourceLocation id);

    ResourceLocation m_7981_(T value);

    int m_7447_(T value);
}
