// Stand-in for Minecraft's client: a sound to play.
package net.minecraft.client.resources.sounds;

/** A sound to play. */
public interface SoundInstance {
}
