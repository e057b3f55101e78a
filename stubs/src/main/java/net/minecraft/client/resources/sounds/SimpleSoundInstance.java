// Stand-in for Minecraft's client: a plain sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

/** A sound event at a pitch. */
public record SimpleSoundInstance(SoundEvent sound, float pitch) implements SoundInstance {
    /** A user-interface sound. */
    public static SimpleSoundInstance m_263171_(SoundEvent sound, float pitch) {
        return new SimpleSoundInstance(sound, pitch);
    }
}
