package telretra.common.persistence;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Decoder;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.Encoder;

import java.util.Optional;
import java.util.function.Consumer;

import telretra.compat.codec.Codecs;

/**
 * A field, as far as this build understands it. It's either read, or kept exactly as it was so downgrading can't destroy data.
 */
public sealed interface Kept<T> {
    /**
     * The field was read; {@link #decoded} is its value.
     *
     * @param decoded the parsed value
     */
    record Read<T>(T decoded) implements Kept<T> {}

    /**
     * The field could not be read by this build: the raw data is kept as-is and no typed value exists.
     *
     * @param data   the raw encoded payload, preserved verbatim
     * @param reason why the field could not be parsed
     */
    record Raw<T>(Dynamic<?> data, String reason) implements Kept<T> {}

    /**
     * Wraps a typed value as a read field.
     *
     * @param value the parsed value
     * @return a {@link Read} holding the value
     */
    static <T> Kept<T> of(final T value) { return new Read<>(value); }

    /**
     * A codec that degrades on failure instead of failing: a field the current build cannot read is carried as a {@link Raw} instead of failing the whole map.
     *
     * @param body   codec used to parse the field contents
     * @param report callback for unreadable fields (keep-only, not defaulted)
     * @return a codec for {@link Kept} values
     */
    static <T> Codec<Kept<T>> codec(final Codec<T> body, final Consumer<String> report) {
        return Codec.of(
                // ENCODE: A read field re-encodes through body. A raw field returns its data verbatim.
                new Encoder<>() {
                    @Override
                    public <I> DataResult<I> encode(final Kept<T> kept, final DynamicOps<I> ops, final I prefix) {
                        // A read field is written back through body, in this build's format.
                        if (kept instanceof Read<T> read)
                            return body.encode(read.decoded(), ops, prefix);
                        // A raw field writes the kept Dynamic back unchanged, converted into the
                        // target ops.
                        if (kept instanceof Raw<T> raw)
                            return Codec.PASSTHROUGH.encode(raw.data(), ops, prefix);
                        // Unreachable while Read and Raw are the only subtypes.
                        throw new IllegalStateException(kept.getClass().getName());
                    }
                },
                // DECODE: body first, and the data is kept raw only when that fails.
                new Decoder<>() {
                    @Override
                    public <I> DataResult<Pair<Kept<T>, I>> decode(final DynamicOps<I> ops, final I input) {
                        // The input is captured as a Dynamic before body sees it, so a raw field
                        // keeps exactly what was stored. Only this capture can fail the decode.
                        return Codec.PASSTHROUGH.decode(ops, input)
                                .map(pair -> {
                                    final Dynamic<?> data = pair.getFirst();
                                    final DataResult<T> parsed = body.parse(data);
                                    // Any error, even one carrying a partial result, keeps the
                                    // data raw instead of a partially decoded value.
                                    return Pair.of(parsed.result().<Kept<T>>map(Read::new).orElseGet(() -> {
                                        final String reason = Codecs.message(parsed).orElse("?");
                                        // Called once for each field that falls back to raw.
                                        report.accept(reason);
                                        return new Raw<>(data, reason);
                                    }), pair.getSecond());
                                });
                    }
                }
        );
    }

    /** @return the typed value, or empty when the field was kept raw */
    default Optional<T> value() {
        // Exhaustive over the sealed interface: a new subtype fails to compile here until it is
        // handled.
        return switch (this) {
            case final Read<T> read -> Optional.of(read.decoded());
            case final Raw<T> ignored -> Optional.empty();
        };
    }
}
