// Stand-in for DataFixerUpper's com.mojang.serialization.Codec: encodes and decodes values through any DynamicOps.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/** Both directions for values of type {@code A}, and the combinators that build codecs from codecs. */
public interface Codec<A> extends Encoder<A>, Decoder<A> {
    Codec<Boolean> BOOL = new PrimitiveCodec<>("Bool") {
        @Override
        <T> DataResult<Boolean> read(final DynamicOps<T> ops, final T input) {
            return ops.getBooleanValue(input);
        }

        @Override
        <T> T write(final DynamicOps<T> ops, final Boolean value) {
            return ops.createBoolean(value);
        }
    };

    Codec<Byte> BYTE = new PrimitiveCodec<>("Byte") {
        @Override
        <T> DataResult<Byte> read(final DynamicOps<T> ops, final T input) {
            return ops.getNumberValue(input).map(Number::byteValue);
        }

        @Override
        <T> T write(final DynamicOps<T> ops, final Byte value) {
            return ops.createByte(value);
        }
    };

    Codec<Integer> INT = new PrimitiveCodec<>("Int") {
        @Override
        <T> DataResult<Integer> read(final DynamicOps<T> ops, final T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }

        @Override
        <T> T write(final DynamicOps<T> ops, final Integer value) {
            return ops.createInt(value);
        }
    };

    Codec<Long> LONG = new PrimitiveCodec<>("Long") {
        @Override
        <T> DataResult<Long> read(final DynamicOps<T> ops, final T input) {
            return ops.getNumberValue(input).map(Number::longValue);
        }

        @Override
        <T> T write(final DynamicOps<T> ops, final Long value) {
            return ops.createLong(value);
        }
    };

    Codec<Float> FLOAT = new PrimitiveCodec<>("Float") {
        @Override
        <T> DataResult<Float> read(final DynamicOps<T> ops, final T input) {
            return ops.getNumberValue(input).map(Number::floatValue);
        }

        @Override
        <T> T write(final DynamicOps<T> ops, final Float value) {
            return ops.createFloat(value);
        }
    };

    Codec<String> STRING = new PrimitiveCodec<>("String") {
        @Override
        <T> DataResult<String> read(final DynamicOps<T> ops, final T input) {
            return ops.getStringValue(input);
        }

        @Override
        <T> T write(final DynamicOps<T> ops, final String value) {
            return ops.createString(value);
        }
    };

    Codec<ByteBuffer> BYTE_BUFFER = new PrimitiveCodec<>("ByteBuffer") {
        @Override
        <T> DataResult<ByteBuffer> read(final DynamicOps<T> ops, final T input) {
            return ops.getByteBuffer(input);
        }

        @Override
        <T> T write(final DynamicOps<T> ops, final ByteBuffer value) {
            return ops.createByteList(value);
        }
    };

    Codec<IntStream> INT_STREAM = new PrimitiveCodec<>("IntStream") {
        @Override
        <T> DataResult<IntStream> read(final DynamicOps<T> ops, final T input) {
            return ops.getIntStream(input);
        }

        @Override
        <T> T write(final DynamicOps<T> ops, final IntStream value) {
            return ops.createIntList(value);
        }
    };

    /** Any value, kept as it is: decodes to a {@link Dynamic} of the input and writes one back in the target format. */
    Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Dynamic<?>, T>> decode(final DynamicOps<T> ops, final T input) {
            return DataResult.success(Pair.of(new Dynamic<>(ops, input), ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(final Dynamic<?> input, final DynamicOps<T> ops, final T prefix) {
            final T value = input.convert(ops).getValue();
            if (Objects.equals(prefix, ops.empty())) return DataResult.success(value);
            return ops.getMapValues(value).flatMap(entries -> ops.mergeToMap(prefix, entries));
        }

        @Override
        public String toString() {
            return "Passthrough";
        }
    };

    /** A codec from its two halves. */
    static <A> Codec<A> of(final Encoder<A> encoder, final Decoder<A> decoder) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(final A input, final DynamicOps<T> ops, final T prefix) {
                return encoder.encode(input, ops, prefix);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(final DynamicOps<T> ops, final T input) {
                return decoder.decode(ops, input);
            }

            @Override
            public String toString() {
                return "Codec[" + encoder + ", " + decoder + "]";
            }
        };
    }

    /** A check that {@code minInclusive <= value <= maxInclusive}. */
    static <N extends Number & Comparable<N>> Function<N, DataResult<N>> checkRange(final N minInclusive, final N maxInclusive) {
        return value -> value.compareTo(minInclusive) >= 0 && value.compareTo(maxInclusive) <= 0
                ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + minInclusive + ":" + maxInclusive + "]");
    }

    /** An int in {@code [minInclusive, maxInclusive]}, refused outside it both ways. */
    static Codec<Integer> intRange(final int minInclusive, final int maxInclusive) {
        final Function<Integer, DataResult<Integer>> check = checkRange(minInclusive, maxInclusive);
        return INT.flatXmap(check, check);
    }

    /** A map with any keys the key codec writes (strings, for JSON), in the order read. */
    static <K, V> Codec<Map<K, V>> unboundedMap(final Codec<K> keyCodec, final Codec<V> elementCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(final Map<K, V> input, final DynamicOps<T> ops, final T prefix) {
                final RecordBuilder<T> builder = ops.mapBuilder();
                input.forEach((key, value) -> {
                    final DataResult<T> encodedKey = keyCodec.encodeStart(ops, key);
                    builder.withErrorsFrom(encodedKey);
                    encodedKey.result().ifPresent(k -> builder.add(k, elementCodec.encodeStart(ops, value)));
                });
                return builder.build(prefix);
            }

            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(final DynamicOps<T> ops, final T input) {
                return ops.getMapValues(input).flatMap(entries -> {
                    final Map<K, V> read = new LinkedHashMap<>();
                    final StringJoiner errors = new StringJoiner("; ");
                    entries.forEach(entry -> {
                        final DataResult<K> key = keyCodec.parse(ops, entry.getFirst());
                        final DataResult<V> value = elementCodec.parse(ops, entry.getSecond());
                        key.error().ifPresent(error -> errors.add(error.message()));
                        value.error().ifPresent(error -> errors.add(error.message()));
                        key.result().ifPresent(k -> value.result().ifPresent(v -> read.put(k, v)));
                    });
                    // Any bad key or value fails the whole map with no partial result, so the
                    // entries that did read are dropped; DataFixerUpper's map codecs keep them as
                    // the error's partial result.
                    if (errors.length() > 0) return DataResult.error(errors::toString);
                    return DataResult.success(Pair.of(Collections.unmodifiableMap(read), ops.empty()));
                });
            }

            @Override
            public String toString() {
                return "UnboundedMapCodec[" + keyCodec + " -> " + elementCodec + "]";
            }
        };
    }

    /** A list of this codec's values; one bad element fails the whole list. */
    default Codec<List<A>> listOf() {
        final Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(final List<A> input, final DynamicOps<T> ops, final T prefix) {
                final List<T> values = new ArrayList<>();
                final StringJoiner errors = new StringJoiner("; ");
                for (final A value : input) {
                    final DataResult<T> encoded = element.encodeStart(ops, value);
                    encoded.result().ifPresent(values::add);
                    encoded.error().ifPresent(error -> errors.add(error.message()));
                }
                if (errors.length() > 0) return DataResult.error(errors::toString);
                return ops.mergeToList(prefix, values);
            }

            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(final DynamicOps<T> ops, final T input) {
                return ops.getStream(input).flatMap(stream -> {
                    final List<A> values = new ArrayList<>();
                    final StringJoiner errors = new StringJoiner("; ");
                    stream.forEach(value -> {
                        final DataResult<A> decoded = element.parse(ops, value);
                        decoded.result().ifPresent(values::add);
                        decoded.error().ifPresent(error -> errors.add(error.message()));
                    });
                    // One bad element gives an error with no partial list, which drops the
                    // elements that did read, whereas DataFixerUpper's list codec keeps them as
                    // the error's partial result.
                    if (errors.length() > 0) return DataResult.error(errors::toString);
                    return DataResult.success(Pair.of(List.copyOf(values), ops.empty()));
                });
            }

            @Override
            public String toString() {
                return "ListCodec[" + element + "]";
            }
        };
    }

    /** This codec as the field {@code name} of a map; absent is an error. */
    default MapCodec<A> fieldOf(final String name) {
        final Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(final DynamicOps<T> ops) {
                return Stream.of(ops.createString(name));
            }

            @Override
            public <T> DataResult<A> decode(final DynamicOps<T> ops, final MapLike<T> input) {
                final T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input);
                return codec.parse(ops, value);
            }

            @Override
            public <T> RecordBuilder<T> encode(final A input, final DynamicOps<T> ops, final RecordBuilder<T> prefix) {
                return prefix.add(name, codec.encodeStart(ops, input));
            }

            @Override
            public String toString() {
                return "Field[" + name + ": " + codec + "]";
            }
        };
    }

    default <S> Codec<S> xmap(final Function<? super A, ? extends S> to, final Function<? super S, ? extends A> from) {
        return this.<S>flatXmap(value -> DataResult.success(to.apply(value)), value -> DataResult.success(from.apply(value)));
    }

    /** A codec whose reading may fail; writing always succeeds. */
    default <S> Codec<S> comapFlatMap(final Function<? super A, ? extends DataResult<? extends S>> to, final Function<? super S, ? extends A> from) {
        return this.<S>flatXmap(to, value -> DataResult.success(from.apply(value)));
    }

    /** A codec whose reading and writing may both fail. */
    default <S> Codec<S> flatXmap(final Function<? super A, ? extends DataResult<? extends S>> to,
            final Function<? super S, ? extends DataResult<? extends A>> from) {
        final Codec<A> codec = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(final S input, final DynamicOps<T> ops, final T prefix) {
                return from.apply(input).flatMap(value -> codec.encode(value, ops, prefix));
            }

            @Override
            public <T> DataResult<Pair<S, T>> decode(final DynamicOps<T> ops, final T input) {
                return codec.decode(ops, input).flatMap(
                        pair -> to.apply(pair.getFirst()).map(value -> Pair.<S, T>of(value, pair.getSecond())));
            }

            @Override
            public String toString() {
                return codec + "[mapped]";
            }
        };
    }
}
