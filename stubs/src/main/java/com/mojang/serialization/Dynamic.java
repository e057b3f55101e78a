// Stand-in for DataFixerUpper's com.mojang.serialization.Dynamic: a serialized value together with its ops.
package com.mojang.serialization;

import java.util.Objects;

/** A serialized value and the {@link DynamicOps} that reads it, so it can be carried and converted as a unit. */
public final class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(final DynamicOps<T> ops, final T value) {
        this.ops = ops;
        this.value = value;
    }

    public DynamicOps<T> getOps() {
        return ops;
    }

    public T getValue() {
        return value;
    }

    /** The same value in another serialized form. */
    @SuppressWarnings("unchecked")
    public <R> Dynamic<R> convert(final DynamicOps<R> outOps) {
        return Objects.equals(ops, outOps) ? (Dynamic<R>) this : new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Dynamic<?> dynamic && ops.equals(dynamic.ops) && Objects.equals(value, dynamic.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ops, value);
    }

    @Override
    public String toString() {
        return String.format("%s[%s]", ops, value);
    }
}
