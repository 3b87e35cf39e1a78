// Stand-in for DataFixerUpper's Codec: encodes a value into a tree of any DynamicOps and back.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<String> STRING = primitive(String.class);
    Codec<Integer> INT = primitive(Integer.class);
    Codec<Long> LONG = primitive(Long.class);
    Codec<Float> FLOAT = primitive(Float.class);
    Codec<Double> DOUBLE = primitive(Double.class);
    Codec<Boolean> BOOL = primitive(Boolean.class);

    private static <A> Codec<A> primitive(Class<A> type) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                return DataResult.success(value instanceof String s ? ops.createString(s)
                        : value instanceof Boolean b ? ops.createBoolean(b) : ops.createNumeric((Number) value));
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                // BOOL is read through getNumberValue, with any nonzero int as true;
                // DataFixerUpper reads it with the ops' getBooleanValue.
                if (type == String.class) return ops.getStringValue(input).map(type::cast);
                return ops.getNumberValue(input).map(n -> type.cast(
                        type == Integer.class ? (Object) n.intValue() : type == Long.class ? (Object) n.longValue()
                                : type == Float.class ? (Object) n.floatValue() : type == Double.class ? (Object) n.doubleValue()
                                : (Object) (n.intValue() != 0)));
            }
        };
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, B value) {
                return self.encodeStart(ops, from.apply(value));
            }

            @Override
            public <T> DataResult<B> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).map(to);
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> values) {
                List<T> out = new ArrayList<>();
                // A failing element throws IllegalStateException here, where DataFixerUpper
                // returns an error result.
                for (A value : values) out.add(self.encodeStart(ops, value).getOrThrow());
                return DataResult.success(ops.createList(out));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(items -> {
                    List<A> out = new ArrayList<>();
                    for (T item : items) {
                        DataResult<A> one = self.parse(ops, item);
                        // Parsing stops at the first bad element and keeps no partial list;
                        // DataFixerUpper's list codec reports failures along with the elements
                        // that did parse.
                        if (!one.isSuccess()) return DataResult.error(() -> one.errorMessage().orElse("bad element"));
                        out.add(one.getOrThrow());
                    }
                    return DataResult.success(out);
                });
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this, null, false);
    }

    default MapCodec<A> optionalFieldOf(String name, A fallback) {
        return MapCodec.field(name, this, fallback, true);
    }
}
