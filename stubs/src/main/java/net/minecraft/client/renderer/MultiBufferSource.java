// Stand-in for Minecraft's client: the buffers a frame draws into.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

/** Gives the buffer for a render type. */
@FunctionalInterface
public interface MultiBufferSource {
    /** Get buffer. */
    VertexConsumer m_6299_(RenderType type);
}
