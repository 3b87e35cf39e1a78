// Stand-in for Minecraft's StagedVertexBuffer: draws' vertices are built in memory and uploaded into one buffer per frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class StagedVertexBuffer {
    /** One staged draw, in the order it was appended. */
    public static final class Draw {
        private final VertexFormat format;
        private final PrimitiveTopology mode;
        private ByteBufferBuilder bytes;
        private BufferBuilder builder;
        private ExecuteInfo info;

        private Draw(VertexFormat format, PrimitiveTopology mode) {
            this.format = format;
            this.mode = mode;
        }
    }

    /** Where a draw's vertices are in the uploaded buffer. */
    public record ExecuteInfo(GpuBuffer buffer, int firstVertex, int vertexCount, VertexFormat format,
                              PrimitiveTopology mode) {
    }

    private final Supplier<String> label;
    private final int initialSize;
    private final List<Draw> draws = new ArrayList<>();
    private GpuBuffer uploaded;

    public StagedVertexBuffer(Supplier<String> label, int initialSize) {
        this.label = label;
        this.initialSize = initialSize;
    }

    public Draw appendDraw(VertexFormat format, PrimitiveTopology mode) {
        Draw draw = new Draw(format, mode);
        draws.add(draw);
        return draw;
    }

    public VertexConsumer getVertexBuilder(Draw draw) {
        if (draw.builder == null) {
            draw.bytes = new ByteBufferBuilder(initialSize);
            draw.builder = new BufferBuilder(draw.bytes, draw.mode, draw.format);
        }
        return draw.builder;
    }

    /**
     * Builds every staged draw and puts them all in one buffer; a draw's first vertex counts in its own
     * format's vertex size, so each draw starts on a whole vertex of its format.
     */
    public void upload() {
        List<MeshData> meshes = new ArrayList<>();
        int bytes = 0;
        for (Draw draw : draws) {
            MeshData mesh = draw.builder == null ? null : draw.builder.build();
            meshes.add(mesh);
            if (mesh != null) {
                int size = draw.format.getVertexSize();
                bytes = (bytes + size - 1) / size * size + mesh.vertexBuffer().remaining();
            }
        }
        ByteBuffer all = ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN);
        List<int[]> ranges = new ArrayList<>();
        for (int i = 0; i < draws.size(); i++) {
            MeshData mesh = meshes.get(i);
            if (mesh == null) {
                ranges.add(null);
                continue;
            }
            int size = draws.get(i).format.getVertexSize();
            all.position((all.position() + size - 1) / size * size);
            ranges.add(new int[] {all.position() / size, mesh.drawState().vertexCount()});
            all.put(mesh.vertexBuffer());
            mesh.close();
        }
        if (uploaded != null) uploaded.close();
        uploaded = RenderSystem.getDevice().createBuffer(label, GpuBuffer.USAGE_VERTEX, all.flip());
        for (int i = 0; i < draws.size(); i++) {
            Draw draw = draws.get(i);
            int[] range = ranges.get(i);
            draw.info = range == null ? null : new ExecuteInfo(uploaded, range[0], range[1], draw.format, draw.mode);
        }
    }

    /** Null for a draw that has no vertices, or before {@link #upload}. */
    public ExecuteInfo getExecuteInfo(Draw draw) {
        return draw.info;
    }

    /** Forgets this frame's draws; the next frame stages afresh. */
    public void endFrame() {
        for (Draw draw : draws) {
            if (draw.bytes != null) draw.bytes.close();
        }
        draws.clear();
    }
}
