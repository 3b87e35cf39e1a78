// Stand-in for Minecraft's ByteBufferBuilder: a growable block of bytes that vertex builders write into.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer bytes;
    private boolean closed;

    public ByteBufferBuilder(int capacity) {
        bytes = ByteBuffer.allocate(Math.max(64, Math.min(capacity, 1 << 16))).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Reserves {@code size} zeroed bytes at the end and returns where they start. */
    int reserve(int size) {
        if (closed) throw new IllegalStateException("the byte buffer builder is closed");
        if (bytes.remaining() < size) {
            ByteBuffer grown = ByteBuffer.allocate(Math.max(bytes.capacity() * 2, bytes.position() + size))
                    .order(ByteOrder.LITTLE_ENDIAN);
            bytes.flip();
            grown.put(bytes);
            bytes = grown;
        }
        int start = bytes.position();
        bytes.position(start + size);
        return start;
    }

    ByteBuffer bytes() {
        return bytes;
    }

    /** A copy of the bytes from {@code start} to the end, and forgets them. */
    ByteBuffer take(int start) {
        ByteBuffer copy = ByteBuffer.allocate(bytes.position() - start).order(ByteOrder.LITTLE_ENDIAN);
        copy.put(bytes.duplicate().position(start).limit(bytes.position()));
        bytes.position(start);
        return copy.flip();
    }

    @Override
    public void close() {
        closed = true;
    }
}
