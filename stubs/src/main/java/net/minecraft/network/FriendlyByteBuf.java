// Stand-in for Minecraft's FriendlyByteBuf: a netty buffer with Minecraft's field encodings.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

public class FriendlyByteBuf extends ByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new DecoderException("VarInt too big");
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    public long readVarLong() {
        long value = 0;
        for (int shift = 0; shift < 70; shift += 7) {
            byte b = readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new DecoderException("VarLong too big");
    }

    public FriendlyByteBuf writeUtf(String value) {
        return writeUtf(value, Short.MAX_VALUE);
    }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new io.netty.handler.codec.EncoderException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public String readUtf() {
        return readUtf(Short.MAX_VALUE);
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength * 3) {
            throw new DecoderException("The received encoded string buffer length is not valid: " + length);
        }
        // If the length is past the readable bytes, netty fails here with its own bounds error,
        // whereas Minecraft's readUtf first checks this and throws a DecoderException.
        String value = toString(readerIndex(), length, StandardCharsets.UTF_8);
        skipBytes(length);
        if (value.length() > maxLength) {
            throw new DecoderException("The received string is longer than allowed: " + value.length() + " > " + maxLength);
        }
        return value;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray() {
        return readByteArray(readableBytes());
    }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength) throw new DecoderException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeLong(pos.asLong());
        return this;
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(readLong());
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf writeIdentifier(Identifier id) {
        return writeUtf(id.toString());
    }

    public Identifier readIdentifier() {
        return Identifier.parse(readUtf(Short.MAX_VALUE));
    }

    public <E extends Enum<E>> FriendlyByteBuf writeEnum(E value) {
        return writeVarInt(value.ordinal());
    }

    public <E extends Enum<E>> E readEnum(Class<E> type) {
        return type.getEnumConstants()[readVarInt()];
    }

    // ---- ByteBuf, delegated to the wrapped buffer ----

    @Override
    public boolean equals(java.lang.Object a0) {
        return source.equals(a0);
    }

    @Override
    public boolean getBoolean(int a0) {
        return source.getBoolean(a0);
    }

    @Override
    public boolean hasArray() {
        return source.hasArray();
    }

    @Override
    public boolean hasMemoryAddress() {
        return source.hasMemoryAddress();
    }

    @Override
    public boolean isDirect() {
        return source.isDirect();
    }

    @Override
    public boolean isReadOnly() {
        return source.isReadOnly();
    }

    @Override
    public boolean isReadable() {
        return source.isReadable();
    }

    @Override
    public boolean isReadable(int a0) {
        return source.isReadable(a0);
    }

    @Override
    public boolean isWritable() {
        return source.isWritable();
    }

    @Override
    public boolean isWritable(int a0) {
        return source.isWritable(a0);
    }

    @Override
    public boolean readBoolean() {
        return source.readBoolean();
    }

    @Override
    public boolean release() {
        return source.release();
    }

    @Override
    public boolean release(int a0) {
        return source.release(a0);
    }

    @Override
    public byte getByte(int a0) {
        return source.getByte(a0);
    }

    @Override
    public byte readByte() {
        return source.readByte();
    }

    @Override
    public byte[] array() {
        return source.array();
    }

    @Override
    public char getChar(int a0) {
        return source.getChar(a0);
    }

    @Override
    public char readChar() {
        return source.readChar();
    }

    @Override
    public double getDouble(int a0) {
        return source.getDouble(a0);
    }

    @Override
    public double readDouble() {
        return source.readDouble();
    }

    @Override
    public float getFloat(int a0) {
        return source.getFloat(a0);
    }

    @Override
    public float readFloat() {
        return source.readFloat();
    }

    @Override
    public int arrayOffset() {
        return source.arrayOffset();
    }

    @Override
    public int bytesBefore(byte a0) {
        return source.bytesBefore(a0);
    }

    @Override
    public int bytesBefore(int a0, byte a1) {
        return source.bytesBefore(a0, a1);
    }

    @Override
    public int bytesBefore(int a0, int a1, byte a2) {
        return source.bytesBefore(a0, a1, a2);
    }

    @Override
    public int capacity() {
        return source.capacity();
    }

    @Override
    public int compareTo(io.netty.buffer.ByteBuf a0) {
        return source.compareTo(a0);
    }

    @Override
    public int ensureWritable(int a0, boolean a1) {
        return source.ensureWritable(a0, a1);
    }

    @Override
    public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) {
        return source.forEachByte(a0, a1, a2);
    }

    @Override
    public int forEachByte(io.netty.util.ByteProcessor a0) {
        return source.forEachByte(a0);
    }

    @Override
    public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) {
        return source.forEachByteDesc(a0, a1, a2);
    }

    @Override
    public int forEachByteDesc(io.netty.util.ByteProcessor a0) {
        return source.forEachByteDesc(a0);
    }

    @Override
    public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
        return source.getBytes(a0, a1, a2, a3);
    }

    @Override
    public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException {
        return source.getBytes(a0, a1, a2);
    }

    @Override
    public int getInt(int a0) {
        return source.getInt(a0);
    }

    @Override
    public int getIntLE(int a0) {
        return source.getIntLE(a0);
    }

    @Override
    public int getMedium(int a0) {
        return source.getMedium(a0);
    }

    @Override
    public int getMediumLE(int a0) {
        return source.getMediumLE(a0);
    }

    @Override
    public int getUnsignedMedium(int a0) {
        return source.getUnsignedMedium(a0);
    }

    @Override
    public int getUnsignedMediumLE(int a0) {
        return source.getUnsignedMediumLE(a0);
    }

    @Override
    public int getUnsignedShort(int a0) {
        return source.getUnsignedShort(a0);
    }

    @Override
    public int getUnsignedShortLE(int a0) {
        return source.getUnsignedShortLE(a0);
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }

    @Override
    public int indexOf(int a0, int a1, byte a2) {
        return source.indexOf(a0, a1, a2);
    }

    @Override
    public int maxCapacity() {
        return source.maxCapacity();
    }

    @Override
    public int maxWritableBytes() {
        return source.maxWritableBytes();
    }

    @Override
    public int nioBufferCount() {
        return source.nioBufferCount();
    }

    @Override
    public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
        return source.readBytes(a0, a1, a2);
    }

    @Override
    public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException {
        return source.readBytes(a0, a1);
    }

    @Override
    public int readInt() {
        return source.readInt();
    }

    @Override
    public int readIntLE() {
        return source.readIntLE();
    }

    @Override
    public int readMedium() {
        return source.readMedium();
    }

    @Override
    public int readMediumLE() {
        return source.readMediumLE();
    }

    @Override
    public int readUnsignedMedium() {
        return source.readUnsignedMedium();
    }

    @Override
    public int readUnsignedMediumLE() {
        return source.readUnsignedMediumLE();
    }

    @Override
    public int readUnsignedShort() {
        return source.readUnsignedShort();
    }

    @Override
    public int readUnsignedShortLE() {
        return source.readUnsignedShortLE();
    }

    @Override
    public int readableBytes() {
        return source.readableBytes();
    }

    @Override
    public int readerIndex() {
        return source.readerIndex();
    }

    @Override
    public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException {
        return source.setBytes(a0, a1, a2);
    }

    @Override
    public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
        return source.setBytes(a0, a1, a2, a3);
    }

    @Override
    public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException {
        return source.setBytes(a0, a1, a2);
    }

    @Override
    public int setCharSequence(int a0, java.lang.CharSequence a1, java.nio.charset.Charset a2) {
        return source.setCharSequence(a0, a1, a2);
    }

    @Override
    public int writableBytes() {
        return source.writableBytes();
    }

    @Override
    public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException {
        return source.writeBytes(a0, a1);
    }

    @Override
    public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
        return source.writeBytes(a0, a1, a2);
    }

    @Override
    public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException {
        return source.writeBytes(a0, a1);
    }

    @Override
    public int writeCharSequence(java.lang.CharSequence a0, java.nio.charset.Charset a1) {
        return source.writeCharSequence(a0, a1);
    }

    @Override
    public int writerIndex() {
        return source.writerIndex();
    }

    @Override
    public int refCnt() {
        return source.refCnt();
    }

    @Override
    public io.netty.buffer.ByteBuf asReadOnly() {
        io.netty.buffer.ByteBuf r = source.asReadOnly();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf capacity(int a0) {
        io.netty.buffer.ByteBuf r = source.capacity(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf clear() {
        io.netty.buffer.ByteBuf r = source.clear();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf copy() {
        io.netty.buffer.ByteBuf r = source.copy();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf copy(int a0, int a1) {
        io.netty.buffer.ByteBuf r = source.copy(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf discardReadBytes() {
        io.netty.buffer.ByteBuf r = source.discardReadBytes();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf discardSomeReadBytes() {
        io.netty.buffer.ByteBuf r = source.discardSomeReadBytes();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf duplicate() {
        io.netty.buffer.ByteBuf r = source.duplicate();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf ensureWritable(int a0) {
        io.netty.buffer.ByteBuf r = source.ensureWritable(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, byte[] a1) {
        io.netty.buffer.ByteBuf r = source.getBytes(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) {
        io.netty.buffer.ByteBuf r = source.getBytes(a0, a1, a2, a3);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1) {
        io.netty.buffer.ByteBuf r = source.getBytes(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) {
        io.netty.buffer.ByteBuf r = source.getBytes(a0, a1, a2);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) {
        io.netty.buffer.ByteBuf r = source.getBytes(a0, a1, a2, a3);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException {
        io.netty.buffer.ByteBuf r = source.getBytes(a0, a1, a2);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, java.nio.ByteBuffer a1) {
        io.netty.buffer.ByteBuf r = source.getBytes(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf markReaderIndex() {
        io.netty.buffer.ByteBuf r = source.markReaderIndex();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf markWriterIndex() {
        io.netty.buffer.ByteBuf r = source.markWriterIndex();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf order(java.nio.ByteOrder a0) {
        io.netty.buffer.ByteBuf r = source.order(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(byte[] a0) {
        io.netty.buffer.ByteBuf r = source.readBytes(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(byte[] a0, int a1, int a2) {
        io.netty.buffer.ByteBuf r = source.readBytes(a0, a1, a2);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(int a0) {
        io.netty.buffer.ByteBuf r = source.readBytes(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0) {
        io.netty.buffer.ByteBuf r = source.readBytes(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1) {
        io.netty.buffer.ByteBuf r = source.readBytes(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) {
        io.netty.buffer.ByteBuf r = source.readBytes(a0, a1, a2);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException {
        io.netty.buffer.ByteBuf r = source.readBytes(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(java.nio.ByteBuffer a0) {
        io.netty.buffer.ByteBuf r = source.readBytes(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf readRetainedSlice(int a0) {
        io.netty.buffer.ByteBuf r = source.readRetainedSlice(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf readSlice(int a0) {
        io.netty.buffer.ByteBuf r = source.readSlice(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf readerIndex(int a0) {
        io.netty.buffer.ByteBuf r = source.readerIndex(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf resetReaderIndex() {
        io.netty.buffer.ByteBuf r = source.resetReaderIndex();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf resetWriterIndex() {
        io.netty.buffer.ByteBuf r = source.resetWriterIndex();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf retain() {
        io.netty.buffer.ByteBuf r = source.retain();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf retain(int a0) {
        io.netty.buffer.ByteBuf r = source.retain(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf retainedDuplicate() {
        io.netty.buffer.ByteBuf r = source.retainedDuplicate();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf retainedSlice() {
        io.netty.buffer.ByteBuf r = source.retainedSlice();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf retainedSlice(int a0, int a1) {
        io.netty.buffer.ByteBuf r = source.retainedSlice(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setBoolean(int a0, boolean a1) {
        io.netty.buffer.ByteBuf r = source.setBoolean(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setByte(int a0, int a1) {
        io.netty.buffer.ByteBuf r = source.setByte(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setBytes(int a0, byte[] a1) {
        io.netty.buffer.ByteBuf r = source.setBytes(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) {
        io.netty.buffer.ByteBuf r = source.setBytes(a0, a1, a2, a3);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1) {
        io.netty.buffer.ByteBuf r = source.setBytes(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) {
        io.netty.buffer.ByteBuf r = source.setBytes(a0, a1, a2);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) {
        io.netty.buffer.ByteBuf r = source.setBytes(a0, a1, a2, a3);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setBytes(int a0, java.nio.ByteBuffer a1) {
        io.netty.buffer.ByteBuf r = source.setBytes(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setChar(int a0, int a1) {
        io.netty.buffer.ByteBuf r = source.setChar(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setDouble(int a0, double a1) {
        io.netty.buffer.ByteBuf r = source.setDouble(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setFloat(int a0, float a1) {
        io.netty.buffer.ByteBuf r = source.setFloat(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setIndex(int a0, int a1) {
        io.netty.buffer.ByteBuf r = source.setIndex(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setInt(int a0, int a1) {
        io.netty.buffer.ByteBuf r = source.setInt(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setIntLE(int a0, int a1) {
        io.netty.buffer.ByteBuf r = source.setIntLE(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setLong(int a0, long a1) {
        io.netty.buffer.ByteBuf r = source.setLong(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setLongLE(int a0, long a1) {
        io.netty.buffer.ByteBuf r = source.setLongLE(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setMedium(int a0, int a1) {
        io.netty.buffer.ByteBuf r = source.setMedium(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setMediumLE(int a0, int a1) {
        io.netty.buffer.ByteBuf r = source.setMediumLE(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setShort(int a0, int a1) {
        io.netty.buffer.ByteBuf r = source.setShort(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setShortLE(int a0, int a1) {
        io.netty.buffer.ByteBuf r = source.setShortLE(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setZero(int a0, int a1) {
        io.netty.buffer.ByteBuf r = source.setZero(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf skipBytes(int a0) {
        io.netty.buffer.ByteBuf r = source.skipBytes(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf slice() {
        io.netty.buffer.ByteBuf r = source.slice();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf slice(int a0, int a1) {
        io.netty.buffer.ByteBuf r = source.slice(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf touch() {
        io.netty.buffer.ByteBuf r = source.touch();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf touch(java.lang.Object a0) {
        io.netty.buffer.ByteBuf r = source.touch(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf unwrap() {
        io.netty.buffer.ByteBuf r = source.unwrap();
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeBoolean(boolean a0) {
        io.netty.buffer.ByteBuf r = source.writeBoolean(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeByte(int a0) {
        io.netty.buffer.ByteBuf r = source.writeByte(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeBytes(byte[] a0) {
        io.netty.buffer.ByteBuf r = source.writeBytes(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeBytes(byte[] a0, int a1, int a2) {
        io.netty.buffer.ByteBuf r = source.writeBytes(a0, a1, a2);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0) {
        io.netty.buffer.ByteBuf r = source.writeBytes(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1) {
        io.netty.buffer.ByteBuf r = source.writeBytes(a0, a1);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) {
        io.netty.buffer.ByteBuf r = source.writeBytes(a0, a1, a2);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeBytes(java.nio.ByteBuffer a0) {
        io.netty.buffer.ByteBuf r = source.writeBytes(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeChar(int a0) {
        io.netty.buffer.ByteBuf r = source.writeChar(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeDouble(double a0) {
        io.netty.buffer.ByteBuf r = source.writeDouble(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeFloat(float a0) {
        io.netty.buffer.ByteBuf r = source.writeFloat(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeInt(int a0) {
        io.netty.buffer.ByteBuf r = source.writeInt(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeIntLE(int a0) {
        io.netty.buffer.ByteBuf r = source.writeIntLE(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeLong(long a0) {
        io.netty.buffer.ByteBuf r = source.writeLong(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeLongLE(long a0) {
        io.netty.buffer.ByteBuf r = source.writeLongLE(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeMedium(int a0) {
        io.netty.buffer.ByteBuf r = source.writeMedium(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeMediumLE(int a0) {
        io.netty.buffer.ByteBuf r = source.writeMediumLE(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeShort(int a0) {
        io.netty.buffer.ByteBuf r = source.writeShort(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeShortLE(int a0) {
        io.netty.buffer.ByteBuf r = source.writeShortLE(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeZero(int a0) {
        io.netty.buffer.ByteBuf r = source.writeZero(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writerIndex(int a0) {
        io.netty.buffer.ByteBuf r = source.writerIndex(a0);
        return r == source ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBufAllocator alloc() {
        return source.alloc();
    }

    @Override
    public java.lang.CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) {
        return source.getCharSequence(a0, a1, a2);
    }

    @Override
    public java.lang.CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) {
        return source.readCharSequence(a0, a1);
    }

    @Override
    public java.lang.String toString() {
        return source.toString();
    }

    @Override
    public java.lang.String toString(int a0, int a1, java.nio.charset.Charset a2) {
        return source.toString(a0, a1, a2);
    }

    @Override
    public java.lang.String toString(java.nio.charset.Charset a0) {
        return source.toString(a0);
    }

    @Override
    public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) {
        return source.internalNioBuffer(a0, a1);
    }

    @Override
    public java.nio.ByteBuffer nioBuffer() {
        return source.nioBuffer();
    }

    @Override
    public java.nio.ByteBuffer nioBuffer(int a0, int a1) {
        return source.nioBuffer(a0, a1);
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers() {
        return source.nioBuffers();
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) {
        return source.nioBuffers(a0, a1);
    }

    @Override
    public java.nio.ByteOrder order() {
        return source.order();
    }

    @Override
    public long getLong(int a0) {
        return source.getLong(a0);
    }

    @Override
    public long getLongLE(int a0) {
        return source.getLongLE(a0);
    }

    @Override
    public long getUnsignedInt(int a0) {
        return source.getUnsignedInt(a0);
    }

    @Override
    public long getUnsignedIntLE(int a0) {
        return source.getUnsignedIntLE(a0);
    }

    @Override
    public long memoryAddress() {
        return source.memoryAddress();
    }

    @Override
    public long readLong() {
        return source.readLong();
    }

    @Override
    public long readLongLE() {
        return source.readLongLE();
    }

    @Override
    public long readUnsignedInt() {
        return source.readUnsignedInt();
    }

    @Override
    public long readUnsignedIntLE() {
        return source.readUnsignedIntLE();
    }

    @Override
    public short getShort(int a0) {
        return source.getShort(a0);
    }

    @Override
    public short getShortLE(int a0) {
        return source.getShortLE(a0);
    }

    @Override
    public short getUnsignedByte(int a0) {
        return source.getUnsignedByte(a0);
    }

    @Override
    public short readShort() {
        return source.readShort();
    }

    @Override
    public short readShortLE() {
        return source.readShortLE();
    }

    @Override
    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }
}
