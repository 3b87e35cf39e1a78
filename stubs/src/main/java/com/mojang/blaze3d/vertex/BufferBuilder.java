// Stand-in for Minecraft's BufferBuilder: writes each vertex's attributes as bytes in its format's layout.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder buffer;
    private final PrimitiveTopology mode;
    private final VertexFormat format;
    private final int start;
    private final int position;
    private final int color;
    private final int uv0;
    private final int uv1;
    private final int uv2;
    private final int normal;
    private int vertices;
    private int current = -1;
    private boolean built;

    public BufferBuilder(ByteBufferBuilder buffer, PrimitiveTopology mode, VertexFormat format) {
        this.buffer = buffer;
        this.mode = mode;
        this.format = format;
        this.start = buffer.reserve(0);
        this.position = offset("Position");
        this.color = offset("Color");
        this.uv0 = offset("UV0");
        this.uv1 = offset("UV1");
        this.uv2 = offset("UV2");
        this.normal = offset("Normal");
    }

    private int offset(String name) {
        VertexFormat.Element element = format.getElement(name);
        return element == null ? -1 : element.offset();
    }

    private ByteBuffer at() {
        if (current < 0) throw new IllegalStateException("no vertex started");
        return buffer.bytes();
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (built) throw new IllegalStateException("the buffer was already built");
        // A new vertex starts without checking that the last one set every element of the format,
        // whereas Blaze3D's BufferBuilder throws for missing elements.
        current = buffer.reserve(format.getVertexSize());
        vertices++;
        // Attributes never set read back as zero, except colour, which starts opaque white.
        if (color >= 0) buffer.bytes().putInt(current + color, 0xFFFFFFFF);
        if (position >= 0) {
            buffer.bytes().putFloat(current + position, x).putFloat(current + position + 4, y)
                    .putFloat(current + position + 8, z);
        }
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        if (color >= 0) {
            at().put(current + color, (byte) red).put(current + color + 1, (byte) green)
                    .put(current + color + 2, (byte) blue).put(current + color + 3, (byte) alpha);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        if (uv0 >= 0) at().putFloat(current + uv0, u).putFloat(current + uv0 + 4, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        if (uv1 >= 0) at().putShort(current + uv1, (short) u).putShort(current + uv1 + 2, (short) v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        if (uv2 >= 0) at().putShort(current + uv2, (short) u).putShort(current + uv2 + 2, (short) v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        if (normal >= 0) {
            at().put(current + normal, normalByte(x)).put(current + normal + 1, normalByte(y))
                    .put(current + normal + 2, normalByte(z));
        }
        return this;
    }

    private static byte normalByte(float value) {
        return (byte) Math.round(Math.max(-1.0F, Math.min(1.0F, value)) * 127.0F);
    }

    /** The built mesh, or null when no vertex was added. */
    public MeshData build() {
        built = true;
        if (vertices == 0) return null;
        return new MeshData(new MeshData.DrawState(format, vertices, mode), buffer.take(start));
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }
}
