// Stand-in for Minecraft's MeshData: built vertices (real bytes in their format) and how to draw them.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    public record DrawState(VertexFormat format, int vertexCount, PrimitiveTopology mode) {
    }

    private final DrawState drawState;
    private ByteBuffer vertices;

    public MeshData(DrawState drawState, ByteBuffer vertices) {
        this.drawState = drawState;
        this.vertices = vertices;
    }

    public DrawState drawState() {
        return drawState;
    }

    /** The vertex bytes, little-endian, {@code vertexCount * format.getVertexSize()} long. */
    public ByteBuffer vertexBuffer() {
        if (vertices == null) throw new IllegalStateException("the mesh is closed");
        return vertices.asReadOnlyBuffer().order(vertices.order());
    }

    @Override
    public void close() {
        vertices = null;
    }
}
