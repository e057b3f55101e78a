package telretra.common.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import telretra.compat.codec.Codecs;
import telretra.content.model.ContentReference;
import telretra.content.progression.PlayerProgress;

/**
 * Codecs for player progression data (unlocks, mission records, and the running session).
 */
public final class PlayerProgressCodec {
    /** Current schema version of {@link #MAP_CODEC}. */
    public static final int SCHEMA_VERSION = 1;

    /** Content reference; an unparsable reference fails the decode. */
    public static final Codec<ContentReference> CONTENT_REFERENCE = Codec.STRING.comapFlatMap(text -> {
                // Only IllegalArgumentException from parse becomes a decode error; any other
                // exception propagates out of the codec. String.valueOf turns a null message into
                // the text "null", so the error always has one. Encoding writes toString, so parse
                // must accept whatever toString produces for the value to round-trip.
                try { return DataResult.success(ContentReference.parse(text)); }
                catch (final IllegalArgumentException e) { return Codecs.fail(String.valueOf(e.getMessage())); }
            },
            ContentReference::toString
    );

    /** Mission record codec; every field is optional and defaults to empty or zero. */
    private static final Codec<PlayerProgress.MissionRecord> MISSION_RECORD = RecordCodecBuilder.create(
            instance -> instance.group(
                    Codecs.optionalField(Codec.STRING.listOf(), "stars", List.of()).forGetter(record -> List.copyOf(record.stars())),
                    Codecs.optionalField(Codec.intRange(0, Integer.MAX_VALUE), "attempts", 0).forGetter(PlayerProgress.MissionRecord::attempts),
                    Codecs.optionalField(Codec.intRange(0, Integer.MAX_VALUE), "hints_used", 0).forGetter(PlayerProgress.MissionRecord::hintsUsed),
                    Codecs.optionalField(Codec.LONG, "best_cycles", 0L).forGetter(PlayerProgress.MissionRecord::bestCycles),
                    Codecs.optionalField(Codec.LONG, "best_ticks", 0L).forGetter(PlayerProgress.MissionRecord::bestTicks)
            ).apply(instance, (stars, attempts, hints, cycles, ticks) ->
                    PlayerProgress.MissionRecord.of(Set.copyOf(stars), attempts, hints, cycles, ticks))
    );

    /** Session codec: the mission, its origin, and the tick it started at. */
    private static final Codec<PlayerProgress.Session> SESSION = RecordCodecBuilder.create(
            instance -> instance.group(
                    TelretraCodecs.CONTENT_ID.fieldOf("mission").forGetter(PlayerProgress.Session::mission),
                    TelretraCodecs.BLOCK_POS.fieldOf("origin").forGetter(PlayerProgress.Session::origin),
                    Codec.LONG.fieldOf("start_tick").forGetter(PlayerProgress.Session::startTick)
            ).apply(instance, PlayerProgress.Session::new)
    );

    /**
     * Versioned {@link MapCodec} for player progression. An absent session field decodes as no session.
     */
    public static final MapCodec<PlayerProgress> MAP_CODEC = Versioned.of(
            SCHEMA_VERSION,
            List.of(),
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    TelretraCodecs.pinned(Codec.STRING, "starting_level", "novice").forGetter(PlayerProgress::startingLevel),
                    Codecs.optionalField(CONTENT_REFERENCE.listOf(), "unlocked", List.of()).forGetter(progress -> List.copyOf(progress.unlocked())),
                    Codecs.optionalField(Codec.unboundedMap(TelretraCodecs.CONTENT_ID, MISSION_RECORD), "missions", Map.of()).forGetter(PlayerProgress::missions),
                    Codecs.optionalField(SESSION, "session").forGetter(progress -> Optional.ofNullable(progress.session()))
            ).apply(instance, (level, unlocked, missions, session) ->
                    PlayerProgress.of(level, Set.copyOf(unlocked), missions).withSession(session.orElse(null)))
            ));

    /** Codec for {@link PlayerProgress}, built from {@link #MAP_CODEC}. */
    public static final Codec<PlayerProgress> CODEC = MAP_CODEC.codec();

    // Utility class: prevents accidental instantiation.
    private PlayerProgressCodec() {}
}
