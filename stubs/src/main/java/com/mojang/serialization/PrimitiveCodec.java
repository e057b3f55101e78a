// Stand-in for DataFixerUpper's com.mojang.serialization: the shared shape of Codec's primitive codecs.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

/** A codec for one primitive value of the format: it reads all of its input and writes onto nothing. */
abstract class PrimitiveCodec<A> implements Codec<A> {
    private final String name;

    PrimitiveCodec(final String name) {
        this.name = name;
    }

    abstract <T> DataResult<A> read(DynamicOps<T> ops, T input);

    abstract <T> T write(DynamicOps<T> ops, A value);

    @Override
    public <T> DataResult<Pair<A, T>> decode(final DynamicOps<T> ops, final T input) {
        return read(ops, input).map(value -> Pair.of(value, ops.empty()));
    }

    @Override
    public <T> DataResult<T> encode(final A input, final DynamicOps<T> ops, final T prefix) {
        return ops.mergeToPrimitive(prefix, write(ops, input));
    }

    @Override
    public String toString() {
        return name;
    }
}
