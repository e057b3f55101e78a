package telretra.common.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import telretra.content.world.Region;

/**
 * A mission's area, persisted as its bounds.
 */
public record AreaData(Region region) {
    /** Current version of the area data schema. */
    public static final int SCHEMA_VERSION = 1;

    /** Versioned codec for the area bounds, stored as two block positions. */
    public static final MapCodec<AreaData> MAP_CODEC = Versioned.of(
            SCHEMA_VERSION,
            List.of(),
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    TelretraCodecs.BLOCK_POS.fieldOf("min").forGetter(area -> area.region().min()),
                    TelretraCodecs.BLOCK_POS.fieldOf("max").forGetter(area -> area.region().max())
            ).apply(instance, (min, max) -> new AreaData(new Region(min, max)))));

    /** Codec for the area data. */
    public static final Codec<AreaData> CODEC = MAP_CODEC.codec();
}
