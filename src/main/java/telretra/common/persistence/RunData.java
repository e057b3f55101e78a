package telretra.common.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import telretra.compat.codec.Codecs;

/**
 * The settings a Play-mode run was started with: how long to run and what to feed stdin.
 */
public record RunData(long ticks, List<String> stdin) {
    /** The largest stdin line, in bytes. */
    public static final int MAX_LINE_BYTES = 65536;

    /** The codec; defaults let a bare {@code {"ticks": N}} parse as a run with no stdin. */
    public static final Codec<RunData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codecs.validate(Codec.LONG, Codec.checkRange(0L, Long.MAX_VALUE)).fieldOf("ticks").forGetter(RunData::ticks),
            Codecs.optionalField(TelretraCodecs.utf8(MAX_LINE_BYTES).listOf(), "stdin", List.of()).forGetter(RunData::stdin)
    ).apply(instance, RunData::new));

    /** Negative ticks clamp to a zero-tick run; stdin is immutably copied. */
    public RunData {
        // The codec already rejects negative ticks, so this clamp matters only for direct
        // construction.
        ticks = Math.max(0L, ticks);
        // An immutable copy. A null line throws here.
        stdin = List.copyOf(stdin);
    }
}
