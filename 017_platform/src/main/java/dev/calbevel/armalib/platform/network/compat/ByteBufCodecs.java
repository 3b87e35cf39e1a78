/*
 * Ready-made StreamCodec constants for booleans, numbers, strings, byte arrays, UUIDs, compound
 * tags and resource locations over a Netty ByteBuf, each built with StreamCodec.of from a writer
 * and a matching reader. Fixed-width numbers and booleans call ByteBuf directly. Every other codec
 * routes through friendly() to reach FriendlyByteBuf methods, so one codec serves both plain and
 * FriendlyByteBuf buffers.
 */
package dev.calbevel.armalib.platform.network.compat;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public final class ByteBufCodecs {

    private ByteBufCodecs() {}

    /**
     * Passes the buffer through when it already is a FriendlyByteBuf, including the registry-aware
     * buffer built in Payloads. Any other buffer is wrapped, and the read or write goes through
     * that wrapper.
     */
    private static FriendlyByteBuf friendly(ByteBuf buffer) {
        return buffer instanceof FriendlyByteBuf f ? f : new FriendlyByteBuf(buffer);
    }

    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    /**
     * writeByte and writeShort take an int, so these lambdas unbox the value and widen it before
     * writing.
     */
    public static final StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((b, v) -> b.writeByte(v), ByteBuf::readByte);
    public static final StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((b, v) -> b.writeShort(v), ByteBuf::readShort);
    public static final StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    public static final StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    public static final StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    public static final StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);

    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of((b, v) -> friendly(b).m_130130_(v), b -> friendly(b).m_130242_());
    public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of((b, v) -> friendly(b).m_130103_(v), b -> friendly(b).m_130258_());

    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);
    public static final StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of((b, v) -> friendly(b).m_130087_(v), b -> friendly(b).m_130052_());

    public static final StreamCodec<ByteBuf, UUID> UUID_CODEC = StreamCodec.of((b, v) -> friendly(b).m_130077_(v), b -> friendly(b).m_130259_());
    public static final StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of((b, v) -> friendly(b).m_130079_(v), b -> friendly(b).m_130260_());

    public static final StreamCodec<ByteBuf, ResourceLocation> RESOURCE_LOCATION = StreamCodec.of((b, v) -> friendly(b).m_130085_(v), b -> friendly(b).m_130281_());

    /**
     * The same maxLength goes to both the write and the read call, so a codec from this method
     * applies one limit on both sides. STRING_UTF8 is built here with 32767.
     */
    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((b, v) -> friendly(b).m_130072_(v, maxLength), b -> friendly(b).m_130136_(maxLength));
    }
}
