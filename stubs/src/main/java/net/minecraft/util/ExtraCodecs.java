// Stand-in for Minecraft's ExtraCodecs: extra codecs.
package net.minecraft.util;

import com.mojang.serialization.Codec;

public final class ExtraCodecs {
    public static final Codec<Integer> f_144629_ = Codec.intRange(1, Integer.MAX_VALUE);

    private ExtraCodecs() {
    }
}
