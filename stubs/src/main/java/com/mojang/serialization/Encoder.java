// Stand-in for DataFixerUpper's com.mojang.serialization.Encoder: writes a value into a serialized form.
package com.mojang.serialization;

/** Writes values of type {@code A} through any {@link DynamicOps}. */
public interface Encoder<A> {
    /** Writes {@code input} onto {@code prefix}, the form written so far ({@code ops.empty()} for none). */
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    /** Writes {@code input} on its own. */
    default <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final A input) {
        return encode(input, ops, ops.empty());
    }
}
