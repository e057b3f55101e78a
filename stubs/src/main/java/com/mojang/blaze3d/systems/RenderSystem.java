// Stand-in for Minecraft's client (Blaze3D): the render state; nothing is rendered.
package com.mojang.blaze3d.systems;

/** Render state switches; there is no render target, so they change nothing. */
public final class RenderSystem {
    private RenderSystem() {
    }

    /** Turns the scissor test off. */
    public static void m_69471_() {
    }
}
