// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec: a codec for some fields of a map.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Reads and writes a value as fields of a map, so several map codecs can share one map: a record's fields, or a
 * version marker beside a body.
 */
public abstract class MapCodec<A> {
    /** The keys this codec writes. */
    public abstract <T> Stream<T> keys(DynamicOps<T> ops);

    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);

    /** Adds this value's fields to {@code prefix}. */
    public abstract <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix);

    /** A map holding nothing but a constant: reads {@code value} from any map and writes no field. */
    public static <A> MapCodec<A> unit(final A value) {
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(final DynamicOps<T> ops) {
                return Stream.empty();
            }

            @Override
            public <T> DataResult<A> decode(final DynamicOps<T> ops, final MapLike<T> input) {
                return DataResult.success(value);
            }

            @Override
            public <T> RecordBuilder<T> encode(final A input, final DynamicOps<T> ops, final RecordBuilder<T> prefix) {
                return prefix;
            }

            @Override
            public String toString() {
                return "Unit[" + value + "]";
            }
        };
    }

    /** This codec as a whole value: a map of these fields. */
    public Codec<A> codec() {
        final MapCodec<A> fields = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(final A input, final DynamicOps<T> ops, final T prefix) {
                return fields.encode(input, ops, ops.mapBuilder()).build(prefix);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(final DynamicOps<T> ops, final T input) {
                return ops.getMap(input).flatMap(map -> fields.decode(ops, map)).map(value -> Pair.of(value, input));
            }

            @Override
            public String toString() {
                return fields.toString();
            }
        };
    }

    /** This codec as one field of a record {@code O}, read from a record by {@code getter}. */
    public <O> RecordCodecBuilder<O, A> forGetter(final Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <S> MapCodec<S> xmap(final Function<? super A, ? extends S> to, final Function<? super S, ? extends A> from) {
        return this.<S>flatXmap(value -> DataResult.success(to.apply(value)), value -> DataResult.success(from.apply(value)));
    }

    /** A map codec whose reading and writing may both fail. */
    public <S> MapCodec<S> flatXmap(final Function<? super A, ? extends DataResult<? extends S>> to,
            final Function<? super S, ? extends DataResult<? extends A>> from) {
        final MapCodec<A> fields = this;
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(final DynamicOps<T> ops) {
                return fields.keys(ops);
            }

            @Override
            public <T> DataResult<S> decode(final DynamicOps<T> ops, final MapLike<T> input) {
                return fields.decode(ops, input).flatMap(value -> to.apply(value).map(Function.<S>identity()));
            }

            @Override
            public <T> RecordBuilder<T> encode(final S input, final DynamicOps<T> ops, final RecordBuilder<T> prefix) {
                final DataResult<? extends A> value = from.apply(input);
                return value.result().<RecordBuilder<T>>map(v -> fields.encode(v, ops, prefix))
                        .orElseGet(() -> prefix.withErrorsFrom(value));
            }

            @Override
            public String toString() {
                // Both xmap and flatXmap print "[mapped]" here, unlike DataFixerUpper, where they
                // print "[xmapped]" and "[flatXmapped]".
                return fields + "[mapped]";
            }
        };
    }
}
