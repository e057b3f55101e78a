// Stand-in for Minecraft's client: the camera entities are drawn for.
package net.minecraft.client.renderer.entity;

import org.joml.Quaternionf;

/** The camera's orientation; the camera looks straight ahead. */
public class EntityRenderDispatcher {
    private final Quaternionf cameraOrientation = new Quaternionf();

    /** Camera orientation. */
    public Quaternionf m_253208_() {
        return cameraOrientation;
    }
}
