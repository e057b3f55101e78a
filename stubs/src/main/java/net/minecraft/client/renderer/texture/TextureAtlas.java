// Stand-in for Minecraft's client: the texture atlases.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A stitched atlas of sprites. */
public final class TextureAtlas {
    /** The block atlas. */
    public static final ResourceLocation f_118259_ = new ResourceLocation("textures/atlas/blocks.png");

    private TextureAtlas() {
    }
}
