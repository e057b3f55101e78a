// Stand-in for Minecraft's client: the sound engine; sounds are counted, not played.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays sounds; here it keeps them in order. */
public class SoundManager {
    public final List<SoundInstance> played = new ArrayList<>();

    /** Play. */
    public void m_120367_(SoundInstance sound) {
        played.add(sound);
    }
}
