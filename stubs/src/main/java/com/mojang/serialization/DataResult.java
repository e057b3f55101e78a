// Stand-in for DataFixerUpper's com.mojang.serialization.DataResult: a decoded or encoded value, or why there is none.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** The outcome of a codec step: a {@link Success} with its value or an {@link Error} with its message. */
public sealed interface DataResult<R> {
    /** A value was produced. */
    record Success<R>(R value) implements DataResult<R> {
    }

    /** No value: {@code message} says why. */
    record Error<R>(String message) implements DataResult<R> {
    }

    static <R> DataResult<R> success(final R value) {
        return new Success<>(value);
    }

    static <R> DataResult<R> error(final Supplier<String> message) {
        return new Error<>(message.get());
    }

    /** @return the value, or empty on error */
    default Optional<R> result() {
        return this instanceof Success<R> success ? Optional.of(success.value()) : Optional.empty();
    }

    /** @return the error, or empty on success */
    default Optional<Error<R>> error() {
        return this instanceof Error<R> error ? Optional.of(error) : Optional.empty();
    }

    default <R2> DataResult<R2> map(final Function<? super R, ? extends R2> function) {
        return switch (this) {
            case Success<R> success -> new Success<>(function.apply(success.value()));
            case Error<R> error -> new Error<>(error.message());
        };
    }

    default <R2> DataResult<R2> flatMap(final Function<? super R, ? extends DataResult<R2>> function) {
        return switch (this) {
            case Success<R> success -> function.apply(success.value());
            case Error<R> error -> new Error<>(error.message());
        };
    }
}
