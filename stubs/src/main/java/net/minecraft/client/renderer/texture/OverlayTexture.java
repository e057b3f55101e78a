// Stand-in for Minecraft's client: the overlay (hurt flash) texture coordinates.
package net.minecraft.client.renderer.texture;

/** Overlay coordinates. */
public final class OverlayTexture {
    /** No overlay. */
    public static final int f_118083_ = 655360;

    private OverlayTexture() {
    }
}
