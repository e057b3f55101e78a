// Stand-in for DataFixerUpper's com.mojang.serialization.codecs.RecordCodecBuilder: map codecs for records, field by field.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.List;
import java.util.StringJoiner;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * One field of a record {@code O}: the map codec of a value {@code F} and the getter that reads it from a record.
 *
 * <p>{@code RecordCodecBuilder.create(i -> i.group(field1, ..., fieldN).apply(i, Record::new))} is a codec that
 * writes each field's value from the record and reads all the fields back, failing with every field's error.
 */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(final Function<O, F> getter, final MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(final Function<O, F> getter, final MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    /** The record's codec, as a map of its fields. */
    public static <O> Codec<O> create(final Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    /** The record's fields as a map codec, to share a map with other fields. */
    public static <O> MapCodec<O> mapCodec(final Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        final RecordCodecBuilder<O, O> record = builder.apply(new Instance<>());
        return record.codec;
    }

    private <T> RecordBuilder<T> encodeField(final O input, final DynamicOps<T> ops, final RecordBuilder<T> prefix) {
        return codec.encode(getter.apply(input), ops, prefix);
    }

    /** The whole record from its fields: {@code make} gets the fields' values in order. */
    private static <O> RecordCodecBuilder<O, O> record(final List<RecordCodecBuilder<O, ?>> fields, final Function<Object[], O> make) {
        return new RecordCodecBuilder<>(Function.identity(), new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(final DynamicOps<T> ops) {
                return fields.stream().flatMap(field -> field.codec.keys(ops));
            }

            @Override
            public <T> DataResult<O> decode(final DynamicOps<T> ops, final MapLike<T> input) {
                final Object[] values = new Object[fields.size()];
                final StringJoiner errors = new StringJoiner("; ");
                for (int i = 0; i < values.length; i++) {
                    switch (fields.get(i).codec.decode(ops, input)) {
                        case DataResult.Success<?> success -> values[i] = success.value();
                        case DataResult.Error<?> error -> errors.add(error.message());
                    }
                }
                // Any failed field fails the whole record with no value at all; DataFixerUpper can
                // still give a partial record when each failing field has a partial result.
                if (errors.length() > 0) return DataResult.error(errors::toString);
                return DataResult.success(make.apply(values));
            }

            @Override
            public <T> RecordBuilder<T> encode(final O input, final DynamicOps<T> ops, final RecordBuilder<T> prefix) {
                RecordBuilder<T> builder = prefix;
                for (final RecordCodecBuilder<O, ?> field : fields) builder = field.encodeField(input, ops, builder);
                return builder;
            }

            @Override
            public String toString() {
                return "RecordCodec" + fields.stream().map(field -> field.codec).toList();
            }
        });
    }

    /** Groups a record's fields, in the order of its constructor. */
    public static final class Instance<O> {
        private Instance() {
        }

        /**
         * Only groups of 1 to 6 and of 13 fields exist in this stub; DataFixerUpper's Instance
         * groups any count from 1 to 16.
         */
        public <F1> P1<O, F1> group(final RecordCodecBuilder<O, F1> f1) {
            return new P1<>(List.of(f1));
        }

        public <F1, F2> P2<O, F1, F2> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2) {
            return new P2<>(List.of(f1, f2));
        }

        public <F1, F2, F3> P3<O, F1, F2, F3> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3) {
            return new P3<>(List.of(f1, f2, f3));
        }

        public <F1, F2, F3, F4> P4<O, F1, F2, F3, F4> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4) {
            return new P4<>(List.of(f1, f2, f3, f4));
        }

        public <F1, F2, F3, F4, F5> P5<O, F1, F2, F3, F4, F5> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5) {
            return new P5<>(List.of(f1, f2, f3, f4, f5));
        }

        public <F1, F2, F3, F4, F5, F6> P6<O, F1, F2, F3, F4, F5, F6> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6) {
            return new P6<>(List.of(f1, f2, f3, f4, f5, f6));
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13> P13<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6, final RecordCodecBuilder<O, F7> f7, final RecordCodecBuilder<O, F8> f8, final RecordCodecBuilder<O, F9> f9, final RecordCodecBuilder<O, F10> f10, final RecordCodecBuilder<O, F11> f11, final RecordCodecBuilder<O, F12> f12, final RecordCodecBuilder<O, F13> f13) {
            return new P13<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13));
        }
    }

    /** 1 grouped field, to apply to the record's constructor. */
    public static final class P1<O, F1> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P1(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance<O> instance, final Function<F1, O> function) {
            // The instance argument is ignored by every apply here; in DataFixerUpper the group is
            // combined through it.
            return record(fields, v -> function.apply((F1) v[0]));
        }
    }

    /** 2 grouped fields, to apply to the record's constructor. */
    public static final class P2<O, F1, F2> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P2(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance<O> instance, final BiFunction<F1, F2, O> function) {
            return record(fields, v -> function.apply((F1) v[0], (F2) v[1]));
        }
    }

    /** 3 grouped fields, to apply to the record's constructor. */
    public static final class P3<O, F1, F2, F3> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P3(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance<O> instance, final Function3<F1, F2, F3, O> function) {
            return record(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2]));
        }
    }

    /** 4 grouped fields, to apply to the record's constructor. */
    public static final class P4<O, F1, F2, F3, F4> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P4(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance<O> instance, final Function4<F1, F2, F3, F4, O> function) {
            return record(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3]));
        }
    }

    /** 5 grouped fields, to apply to the record's constructor. */
    public static final class P5<O, F1, F2, F3, F4, F5> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P5(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance<O> instance, final Function5<F1, F2, F3, F4, F5, O> function) {
            return record(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4]));
        }
    }

    /** 6 grouped fields, to apply to the record's constructor. */
    public static final class P6<O, F1, F2, F3, F4, F5, F6> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P6(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance<O> instance, final Function6<F1, F2, F3, F4, F5, F6, O> function) {
            return record(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5]));
        }
    }

    /** 13 grouped fields, to apply to the record's constructor. */
    public static final class P13<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P13(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance<O> instance, final Function13<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, O> function) {
            return record(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7], (F9) v[8], (F10) v[9], (F11) v[10], (F12) v[11], (F13) v[12]));
        }
    }

    /** A function of 3 arguments. */
    @FunctionalInterface
    public interface Function3<F1, F2, F3, R> {
        /**
         * DataFixerUpper declares these function types in com.mojang.datafixers.util, not inside
         * RecordCodecBuilder.
         */
        R apply(F1 f1, F2 f2, F3 f3);
    }

    /** A function of 4 arguments. */
    @FunctionalInterface
    public interface Function4<F1, F2, F3, F4, R> {
        R apply(F1 f1, F2 f2, F3 f3, F4 f4);
    }

    /** A function of 5 arguments. */
    @FunctionalInterface
    public interface Function5<F1, F2, F3, F4, F5, R> {
        R apply(F1 f1, F2 f2, F3 f3, F4 f4, F5 f5);
    }

    /** A function of 6 arguments. */
    @FunctionalInterface
    public interface Function6<F1, F2, F3, F4, F5, F6, R> {
        R apply(F1 f1, F2 f2, F3 f3, F4 f4, F5 f5, F6 f6);
    }

    /** A function of 13 arguments. */
    @FunctionalInterface
    public interface Function13<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, R> {
        R apply(F1 f1, F2 f2, F3 f3, F4 f4, F5 f5, F6 f6, F7 f7, F8 f8, F9 f9, F10 f10, F11 f11, F12 f12, F13 f13);
    }
}
