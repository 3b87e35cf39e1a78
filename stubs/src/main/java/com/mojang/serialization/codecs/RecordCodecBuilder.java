// Stand-in for DataFixerUpper's RecordCodecBuilder: a record codec from its fields.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Fields are grouped, given a factory, and turned into a map codec that encodes each field in
 * order and decodes them into an array passed to the factory; this stub's Instance offers group
 * for only one, two, three or six fields, unlike DataFixerUpper, which has every arity up to
 * sixteen.
 */
public final class RecordCodecBuilder<O, F> {
    final MapCodec<F> field;
    final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> field, Function<O, F> getter) {
        this.field = field;
        this.getter = getter;
    }

    public static <O> Codec<O> create(Function<Instance<O>, Built<O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, Built<O>> builder) {
        return builder.apply(new Instance<>()).codec;
    }

    /** A finished record codec. */
    public static final class Built<O> {
        final MapCodec<O> codec;

        Built(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> factory) {
            this.codec = new MapCodec<>() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> void encode(DynamicOps<T> ops, O value, Map<String, T> into) {
                    for (RecordCodecBuilder<O, ?> f : fields) ((MapCodec<Object>) f.field).encode(ops, f.getter.apply(value), into);
                }

                @Override
                public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> from) {
                    Object[] values = new Object[fields.size()];
                    for (int i = 0; i < values.length; i++) {
                        DataResult<?> one = fields.get(i).field.decode(ops, from);
                        // Decoding stops at the first failing field and keeps only its message,
                        // unlike DataFixerUpper, which goes on through the remaining fields and
                        // joins their errors.
                        if (!one.isSuccess()) return DataResult.error(() -> one.errorMessage().orElse("bad field"));
                        values[i] = one.getOrThrow();
                    }
                    return DataResult.success(factory.apply(values));
                }
            };
        }
    }

    public interface Function3<A, B, C, R> {
        R apply(A a, B b, C c);
    }

    public interface Function6<A, B, C, D, E, G, R> {
        R apply(A a, B b, C c, D d, E e, G g);
    }

    @SuppressWarnings("unchecked")
    public static final class Instance<O> {
        public <A> P1<O, A> group(RecordCodecBuilder<O, A> a) {
            return new P1<>(List.of(a));
        }

        public <A, B> P2<O, A, B> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b) {
            return new P2<>(List.of(a, b));
        }

        public <A, B, C> P3<O, A, B, C> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c) {
            return new P3<>(List.of(a, b, c));
        }

        public <A, B, C, D, E, G> P6<O, A, B, C, D, E, G> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b,
                RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, G> g) {
            return new P6<>(List.of(a, b, c, d, e, g));
        }
    }

    @SuppressWarnings("unchecked")
    public record P1<O, A>(List<RecordCodecBuilder<O, ?>> fields) {
        public Built<O> apply(Instance<O> instance, Function<A, O> factory) {
            return new Built<>(fields, v -> factory.apply((A) v[0]));
        }
    }

    @SuppressWarnings("unchecked")
    public record P2<O, A, B>(List<RecordCodecBuilder<O, ?>> fields) {
        public Built<O> apply(Instance<O> instance, BiFunction<A, B, O> factory) {
            return new Built<>(fields, v -> factory.apply((A) v[0], (B) v[1]));
        }
    }

    @SuppressWarnings("unchecked")
    public record P3<O, A, B, C>(List<RecordCodecBuilder<O, ?>> fields) {
        public Built<O> apply(Instance<O> instance, Function3<A, B, C, O> factory) {
            return new Built<>(fields, v -> factory.apply((A) v[0], (B) v[1], (C) v[2]));
        }
    }

    @SuppressWarnings("unchecked")
    public record P6<O, A, B, C, D, E, G>(List<RecordCodecBuilder<O, ?>> fields) {
        public Built<O> apply(Instance<O> instance, Function6<A, B, C, D, E, G, O> factory) {
            return new Built<>(fields, v -> factory.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (G) v[5]));
        }
    }
}
