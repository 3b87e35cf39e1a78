// Stand-in for DataFixerUpper's MapCodec: a codec for some fields of a map.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public abstract class MapCodec<A> {
    public abstract <T> void encode(DynamicOps<T> ops, A value, Map<String, T> into);

    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> from);

    static <A> MapCodec<A> field(String name, Codec<A> codec, A fallback, boolean optional) {
        return new MapCodec<>() {
            @Override
            public <T> void encode(DynamicOps<T> ops, A value, Map<String, T> into) {
                // Writes the field even when it equals the optional fallback, which
                // DataFixerUpper's optionalFieldOf leaves out, and throws where DataFixerUpper
                // returns an error.
                into.put(name, codec.encodeStart(ops, value).getOrThrow());
            }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> from) {
                T raw = from.get(name);
                if (raw == null) {
                    return optional ? DataResult.success(fallback) : DataResult.error(() -> "No key " + name + " in " + from.keySet());
                }
                return codec.parse(ops, raw);
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                Map<String, T> map = new LinkedHashMap<>();
                self.encode(ops, value, map);
                return DataResult.success(ops.createMap(map));
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> self.decode(ops, map));
            }
        };
    }
}
