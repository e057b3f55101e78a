package telretra.compat.codec;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Decoder;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * The constructor is protected so Codecs can extend this class and expose these helpers.
 */
public class PortableCodecs {

    protected PortableCodecs() {
    }

    /* Builds the failure by parsing an empty JSON value with an always-failing decoder. */
    /** Returns a codec-result failure.
        @param message the human-readable failure message
        @param <T> the attempted value type
        @return an unsuccessful result carrying the supplied message */
    public static <T> DataResult<T> fail(final String message) {
        return Decoder.<T>error(message)
                .parse(JsonOps.INSTANCE, JsonOps.INSTANCE.empty());
    }

    /** Returns a result's failure message or an empty optional on success.
        @param result the result to inspect
        @return the failure message, or an empty optional on success */
    public static Optional<String> message(final DataResult<?> result) {
        return result.error().map(error -> error.message());
    }

    /** Returns a codec-result value, throwing when it contains an error.
        @param result the codec result to unwrap
        @param <T> the result value type
        @return the successful value
        @throws IllegalStateException if the result is an error */
    public static <T> T orThrow(final DataResult<T> result) {
        return result.result()
                .orElseThrow(
                        () -> new IllegalStateException(
                                PortableCodecs.message(result).orElseGet(result::toString)
                        )
                );
    }

    /** Constructs a codec with validation condition.
        @param codec the codec
        @param check the validation logic
        @param <T> the value type
        @return the resulting codec */
    public static <T> Codec<T> validate(
            final Codec<T> codec,
            final Function<T, DataResult<T>> check
    ) {
        // The same check runs on decode and on encode, so a rejected value fails both reading and
        // writing.
        return codec.flatXmap(check, check);
    }

    /** Returns a list codec with bounded size.
        @param codec the element codec
        @param min the minimum size
        @param max the maximum size
        @param <T> the element type
        @return the bounded list codec */
    public static <T> Codec<List<T>> listOf(final Codec<T> codec, final int min, final int max) {
        // Both bounds are inclusive. With min 1 and max 3, sizes 1 to 3 pass, and a 4-element list
        // fails with "List of 4 elements, expected 1 to 3".
        return PortableCodecs.validate(
                codec.listOf(),
                list -> list.size() < min || list.size() > max
                        ? PortableCodecs.fail("List of " + list.size()
                        + " elements, expected " + min + " to " + max)
                        : DataResult.success(list)
        );
    }

    /** Makes a field optional.
        @param codec the field codec
        @param name the field name
        @param <T> the field value type
        @return the optional-field codec */
    public static <T> MapCodec<Optional<T>> optionalField(final Codec<T> codec, final String name) {
        return new MapCodec<>() {
            @Override
            public <O> Stream<O> keys(final DynamicOps<O> ops) {
                // Reports only this one field name as a key.
                return Stream.of(ops.createString(name));
            }

            /* Strict: an absent field reads as empty, a present one that does not decode is an error. */
            @Override
            public <O> DataResult<Optional<T>> decode(final DynamicOps<O> ops, final MapLike<O> input) {
                final O value = input.get(name);
                return value == null ? DataResult.success(Optional.empty()) : codec.parse(ops, value).map(Optional::of);
            }

            @Override
            public <O> RecordBuilder<O> encode(final Optional<T> input, final DynamicOps<O> ops, final RecordBuilder<O> prefix) {
                // An empty value writes nothing, so the key is left out rather than written as
                // null.
                return input.isPresent() ? prefix.add(name, codec.encodeStart(ops, input.get())) : prefix;
            }
        };
    }

    /** Makes a field optional with a fallback.
        @param codec the field codec
        @param name the field name
        @param fallback the fallback value
        @param <T> the field value type
        @return the optional-field codec with fallback */
    public static <T> MapCodec<T> optionalField(final Codec<T> codec, final String name, final T fallback) {
        // A value equal to the fallback is written as absent, and an absent field reads back as
        // the fallback. A present field that fails to decode is still an error.
        return PortableCodecs.optionalField(codec, name).xmap(
                value -> value.orElse(fallback),
                value -> Objects.equals(value, fallback) ? Optional.empty() : Optional.of(value));
    }
}
