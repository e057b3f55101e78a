// Stand-in for DataFixerUpper's com.mojang.serialization.MapLike: read access to a serialized map.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/** The entries of a serialized map, looked up by key. */
public interface MapLike<T> {
    /** @return the value under {@code key}, or null when absent */
    @Nullable T get(T key);

    /** @return the value under the string key {@code key}, or null when absent */
    @Nullable T get(String key);

    Stream<Pair<T, T>> entries();

    /** A map over {@code entries}, its keys compared as strings through {@code ops}. */
    static <T> MapLike<T> forEntries(final List<Pair<T, T>> entries, final DynamicOps<T> ops) {
        return new MapLike<>() {
            @Override
            public @Nullable T get(final T key) {
                for (final Pair<T, T> entry : entries)
                    if (Objects.equals(entry.getFirst(), key)) return entry.getSecond();
                return null;
            }

            @Override
            public @Nullable T get(final String key) {
                for (final Pair<T, T> entry : entries)
                    if (Optional.of(key).equals(ops.getStringValue(entry.getFirst()).result())) return entry.getSecond();
                return null;
            }

            @Override
            public Stream<Pair<T, T>> entries() {
                return entries.stream();
            }

            @Override
            public String toString() {
                return "MapLike[" + entries + "]";
            }
        };
    }
}
