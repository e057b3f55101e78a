// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps: how to build and read one serialized format.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * The primitives of one serialized format ({@code T} is its value type, such as a JSON element or an NBT tag):
 * making and reading numbers, strings, lists and maps. Codecs are written once against this interface.
 *
 * <p>A format implements the abstract members; the rest are built on them and may be overridden where the format
 * has a closer fit (a boolean or an int array type, say).
 */
public interface DynamicOps<T> {
    /** The format's "nothing": the prefix a value is written onto when written on its own. */
    T empty();

    /** The same value written in {@code outOps}' format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);

    DataResult<Number> getNumberValue(T input);

    T createNumeric(Number value);

    DataResult<String> getStringValue(T input);

    T createString(String value);

    /** The entries of a map value, or an error when {@code input} is not a map. */
    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    T createMap(Stream<Pair<T, T>> map);

    /** The elements of a list value, or an error when {@code input} is not a list. */
    DataResult<Stream<T>> getStream(T input);

    T createList(Stream<T> input);

    default T createBoolean(final boolean value) {
        return createByte((byte) (value ? 1 : 0));
    }

    default DataResult<Boolean> getBooleanValue(final T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    default T createByte(final byte value) {
        return createNumeric(value);
    }

    default T createInt(final int value) {
        return createNumeric(value);
    }

    default T createLong(final long value) {
        return createNumeric(value);
    }

    default T createFloat(final float value) {
        return createNumeric(value);
    }

    default DataResult<ByteBuffer> getByteBuffer(final T input) {
        return getStream(input).flatMap(stream -> {
            final List<T> elements = stream.toList();
            final ByteBuffer buffer = ByteBuffer.allocate(elements.size());
            for (final T element : elements) {
                if (!(getNumberValue(element) instanceof DataResult.Success<Number> number))
                    return DataResult.error(() -> "Not a byte: " + element);
                buffer.put(number.value().byteValue());
            }
            return DataResult.success(buffer.flip());
        });
    }

    default T createByteList(final ByteBuffer input) {
        final ByteBuffer bytes = input.duplicate();
        final Stream.Builder<T> elements = Stream.builder();
        while (bytes.hasRemaining()) elements.add(createByte(bytes.get()));
        return createList(elements.build());
    }

    default DataResult<IntStream> getIntStream(final T input) {
        return getStream(input).flatMap(stream -> {
            final List<T> elements = stream.toList();
            final int[] ints = new int[elements.size()];
            for (int i = 0; i < ints.length; i++) {
                final T element = elements.get(i);
                if (!(getNumberValue(element) instanceof DataResult.Success<Number> number))
                    return DataResult.error(() -> "Not an int: " + element);
                ints[i] = number.value().intValue();
            }
            return DataResult.success(IntStream.of(ints));
        });
    }

    default T createIntList(final IntStream input) {
        return createList(input.mapToObj(this::createInt));
    }

    /** A map value's entries for lookup by key, or an error when {@code input} is not a map. */
    default DataResult<MapLike<T>> getMap(final T input) {
        return getMapValues(input).map(entries -> MapLike.forEntries(entries.toList(), this));
    }

    /** {@code value} written on its own: a primitive cannot be merged onto anything else. */
    default DataResult<T> mergeToPrimitive(final T prefix, final T value) {
        return Objects.equals(prefix, empty())
                ? DataResult.success(value)
                : DataResult.error(() -> "Cannot append a primitive value " + value + " to " + prefix);
    }

    /** {@code prefix}'s elements, if any, followed by {@code values}. */
    default DataResult<T> mergeToList(final T prefix, final List<T> values) {
        if (Objects.equals(prefix, empty())) return DataResult.success(createList(values.stream()));
        return getStream(prefix).map(existing -> createList(Stream.concat(existing, values.stream())));
    }

    /** {@code prefix}'s entries, if any, followed by {@code entries}. */
    default DataResult<T> mergeToMap(final T prefix, final Stream<Pair<T, T>> entries) {
        if (Objects.equals(prefix, empty())) return DataResult.success(createMap(entries));
        return getMapValues(prefix).map(existing -> createMap(Stream.concat(existing, entries)));
    }

    default RecordBuilder<T> mapBuilder() {
        return new RecordBuilder.MapBuilder<>(this);
    }

    /** Converts a list value element by element, for {@link #convertTo}. */
    default <U> U convertList(final DynamicOps<U> outOps, final T input) {
        return outOps.createList(getStream(input).result().orElseGet(Stream::empty)
                .map(element -> convertTo(outOps, element)));
    }

    /** Converts a map value entry by entry, for {@link #convertTo}. */
    default <U> U convertMap(final DynamicOps<U> outOps, final T input) {
        return outOps.createMap(getMapValues(input).result().orElseGet(Stream::empty)
                .map(entry -> Pair.of(convertTo(outOps, entry.getFirst()), convertTo(outOps, entry.getSecond()))));
    }
}
