// Stand-in for Minecraft's client: how a batch of geometry is drawn.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** A kind of drawing with its texture. */
public record RenderType(String name, ResourceLocation texture) {
    /** Eyes: emissive, drawn at full brightness. */
    public static RenderType m_110488_(ResourceLocation texture) {
        return new RenderType("eyes", texture);
    }

    /** Entity cutout without culling. */
    public static RenderType m_110458_(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull", texture);
    }
}
