// Stand-in for DataFixerUpper's com.mojang.serialization.Decoder: reads a value from a serialized form.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

/** Reads values of type {@code A} through any {@link DynamicOps}. */
public interface Decoder<A> {
    /** Reads a value from {@code input}; the pair holds it and the input left over. */
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    /** Reads a value from {@code input}, dropping what is left over. */
    default <T> DataResult<A> parse(final DynamicOps<T> ops, final T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    /** Reads a value from a serialized form together with its ops. */
    default <T> DataResult<A> parse(final Dynamic<T> input) {
        return parse(input.getOps(), input.getValue());
    }

    /** A decoder that fails on any input with {@code message}. */
    static <A> Decoder<A> error(final String message) {
        return new Decoder<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(final DynamicOps<T> ops, final T input) {
                return DataResult.error(() -> message);
            }
        };
    }
}
