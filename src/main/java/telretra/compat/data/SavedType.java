/*
 * Equality and hashing use only the path, so two types sharing a path but not a codec count as
 * equal.
 */
package telretra.compat.data;

import com.mojang.serialization.Codec;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Declares Telretra-owned data as a codec and its server-data path.
 */
public record SavedType<T>(String path, Supplier<T> create, Codec<T> codec) {
    public SavedType {
        Objects.requireNonNull(create);
        Objects.requireNonNull(codec);
        // For example "bank_1" passes, while "Bank" or "a/b" throw.
        if (!path.matches("[a-z0-9_]+")) {
            throw new IllegalArgumentException("Saved data path " + path);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SavedType<?> type && type.path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
