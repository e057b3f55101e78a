// Stand-in for Minecraft's client (Blaze3D): a sink of vertices; nothing is rendered.
package com.mojang.blaze3d.vertex;

/** Where a model's vertices go; none are kept. */
public interface VertexConsumer {
}
