// Stand-in for DataFixerUpper's com.mojang.serialization.RecordBuilder: collects a serialized map's fields.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/** Collects the fields a map codec writes, and any errors writing them, then builds the map. */
public interface RecordBuilder<T> {
    DynamicOps<T> ops();

    RecordBuilder<T> add(T key, T value);

    RecordBuilder<T> add(T key, DataResult<T> value);

    /** Records the error of {@code result}, if any, so {@link #build} fails with it. */
    RecordBuilder<T> withErrorsFrom(DataResult<?> result);

    /** Merges the collected fields into {@code prefix}, or fails with the collected errors. */
    DataResult<T> build(T prefix);

    default RecordBuilder<T> add(final String key, final T value) {
        return add(ops().createString(key), value);
    }

    default RecordBuilder<T> add(final String key, final DataResult<T> value) {
        return add(ops().createString(key), value);
    }

    /** The plain builder: fields in the order added. */
    final class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final List<Pair<T, T>> entries = new ArrayList<>();
        private final StringJoiner errors = new StringJoiner("; ");
        private boolean failed;

        public MapBuilder(final DynamicOps<T> ops) {
            this.ops = ops;
        }

        @Override
        public DynamicOps<T> ops() {
            return ops;
        }

        @Override
        public RecordBuilder<T> add(final T key, final T value) {
            entries.add(Pair.of(key, value));
            return this;
        }

        @Override
        public RecordBuilder<T> add(final T key, final DataResult<T> value) {
            value.result().ifPresent(v -> entries.add(Pair.of(key, v)));
            return withErrorsFrom(value);
        }

        @Override
        public RecordBuilder<T> withErrorsFrom(final DataResult<?> result) {
            result.error().ifPresent(error -> {
                failed = true;
                errors.add(error.message());
            });
            return this;
        }

        @Override
        public DataResult<T> build(final T prefix) {
            if (failed) {
                final String message = errors.toString();
                return DataResult.error(() -> message);
            }
            return ops.mergeToMap(prefix, entries.stream());
        }
    }
}
