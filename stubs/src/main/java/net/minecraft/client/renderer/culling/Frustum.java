// Stand-in for Minecraft's client: the camera's view volume.
package net.minecraft.client.renderer.culling;

/** What the camera sees. */
public class Frustum {
}
