// Stand-in for Minecraft's DataComponentType: the type of a value an item stack carries.
package net.minecraft.core.component;

import net.minecraft.network.codec.StreamCodec;

public final class DataComponentType<T> {
    private final StreamCodec<? super io.netty.buffer.ByteBuf, T> streamCodec;

    private DataComponentType(StreamCodec<? super io.netty.buffer.ByteBuf, T> streamCodec) {
        this.streamCodec = streamCodec;
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    public StreamCodec<? super io.netty.buffer.ByteBuf, T> streamCodec() {
        return streamCodec;
    }

    public static final class Builder<T> {
        private StreamCodec<? super io.netty.buffer.ByteBuf, T> streamCodec;

        @SuppressWarnings("unchecked")
        public Builder<T> networkSynchronized(StreamCodec<? super io.netty.buffer.ByteBuf, T> codec) {
            this.streamCodec = codec;
            return this;
        }

        public DataComponentType<T> build() {
            return new DataComponentType<>(streamCodec);
        }
    }
}
