package dev.calbevel.armalib.platform.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import com.mojang.blaze3d.vertex.MeshData;

/// A [MeshData] uploaded once into its own device [GpuBuffer] and drawn any number of times afterwards.
///
/// This buffer holds exactly one copy: [upload] rejects any other copy count and [draw] rejects
/// any copy index but 0, so a wrong count fails loudly instead of drawing too few copies.
///
/// A device buffer is render-thread state, so [upload] asserts its thread.
public final class RetainedMesh implements AutoCloseable {
    /// One draw to issue in a [drawBatch] pass: a mesh plus its per-draw state.
    public static final class Entry {
        /**
         * Fields are read directly by [drawBatch]. Only [mesh] is null-checked, so the other
         * references may be null.
         */
        final RetainedMesh mesh;
        final org.joml.Matrix4f modelView;
        final float r, g, b, a;
        final org.joml.Vector3f modelOffset;
        final int copy;
        final org.joml.Matrix3fc normal;

        public Entry(RetainedMesh mesh, org.joml.Matrix4f modelView,
                     float r, float g, float b, float a, org.joml.Vector3f modelOffset) {
            // Defaults to copy 0, the only index [draw] accepts.
            this(mesh, modelView, r, g, b, a, modelOffset, 0);
        }

        public Entry(RetainedMesh mesh, org.joml.Matrix4f modelView,
                     float r, float g, float b, float a, org.joml.Vector3f modelOffset, int copy) {
            // A null normal is passed on; [draw] does not use it.
            this(mesh, modelView, r, g, b, a, modelOffset, copy, null);
        }

        public Entry(RetainedMesh mesh, org.joml.Matrix4f modelView,
                     float r, float g, float b, float a, org.joml.Vector3f modelOffset,
                     int copy, org.joml.Matrix3fc normal) {
            // A null mesh fails here, at construction, rather than later inside [drawBatch].
            this.mesh = java.util.Objects.requireNonNull(mesh, "mesh");
            this.modelView = modelView;
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
            this.modelOffset = modelOffset;
            this.copy = copy;
            this.normal = normal;
        }
    }

    /// The bytes of the uniform block [draw] writes per draw: the model-view matrix, the colour and
    /// the model offset, in std140 layout.
    private static final int TRANSFORM_BYTES = 96;

    private final GpuBuffer buffer;
    private final int vertexCount;
    private boolean closed;

    private RetainedMesh(GpuBuffer buffer, int vertexCount) {
        this.buffer = buffer;
        this.vertexCount = vertexCount;
    }

    /// Uploads a single copy of [mesh].
    public static RetainedMesh upload(String label, MeshData mesh) {
        return upload(label, mesh, 1);
    }

    /// Uploads [mesh]; only a [copies] count of 1 is supported here.
    public static RetainedMesh upload(String label, MeshData mesh,
                                      int copies) {
        // Checked before anything else, so a bad count throws even off the render thread and
        // before any buffer is created.
        if (copies != 1) {
            throw new IllegalArgumentException(
                    "more than one copy needs 1.21.11's device buffers: " + copies);
        }
        java.util.Objects.requireNonNull(mesh, "mesh");
        // Asserted before the buffer is created, so no buffer is made or filled from another
        // thread.
        RenderSystem.assertOnRenderThread();
        // Taken from the mesh so [vertexCount] does not need to query the buffer.
        int vertexCount = mesh.drawState().vertexCount();
        // The device copies the vertices, so the mesh may be closed as soon as this returns.
        GpuBuffer buffer = RenderSystem.getDevice().createBuffer(
                () -> label, GpuBuffer.USAGE_VERTEX, mesh.vertexBuffer());
        return new RetainedMesh(buffer, vertexCount);
    }

    /// Draws copy 0 at [modelView].
    public void draw(RenderType type, org.joml.Matrix4f modelView,
                     float r, float g, float b, float a, org.joml.Vector3f modelOffset) {
        draw(type, modelView, r, g, b, a, modelOffset, 0);
    }

    /// Draws [copy] of the mesh.
    public void draw(RenderType type, org.joml.Matrix4f modelView,
                     float r, float g, float b, float a, org.joml.Vector3f modelOffset, int copy) {
        draw(type, modelView, r, g, b, a, modelOffset, copy, null);
    }

    /// Draws under [type]'s pipeline into the main render target, tinted by the colour, with the
    /// mesh moved by [modelOffset] (none when null). [normal] is accepted but not used by this
    /// buffer. Does nothing once closed.
    public void draw(RenderType type, org.joml.Matrix4f modelView,
                     float r, float g, float b, float a, org.joml.Vector3f modelOffset,
                     int copy, org.joml.Matrix3fc normal) {
        // A closed mesh draws nothing instead of touching a freed buffer.
        if (closed) return;
        // Checked after the closed test, so a closed mesh ignores even a bad copy index.
        if (copy != 0) {
            throw new IndexOutOfBoundsException("copy " + copy + " of 1");
        }
        // The per-draw uniforms live in their own buffer, closed once the pass is done.
        java.nio.ByteBuffer transform = java.nio.ByteBuffer.allocate(TRANSFORM_BYTES)
                .order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Column-major, as a mat4 uniform reads it.
        for (float value : modelView.get(new float[16])) transform.putFloat(value);
        transform.putFloat(r).putFloat(g).putFloat(b).putFloat(a);
        transform.putFloat(modelOffset == null ? 0 : modelOffset.x())
                .putFloat(modelOffset == null ? 0 : modelOffset.y())
                .putFloat(modelOffset == null ? 0 : modelOffset.z());
        transform.position(0);
        GpuBuffer uniform = RenderSystem.getDevice().createBuffer(
                () -> "ArmaLib retained mesh transform", GpuBuffer.USAGE_UNIFORM, transform);
        RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "ArmaLib retained mesh",
                target.getColorTextureView(),
                java.util.Optional.empty(),
                target.hasDepth() ? target.getDepthTextureView() : null,
                java.util.OptionalDouble.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", uniform);
            pass.setPipeline(type.pipeline());
            pass.setVertexBuffer(0, buffer);
            pass.draw(0, vertexCount);
        } finally {
            uniform.close();
        }
    }

    /// [draw] for many meshes under one [type].
    public static void drawBatch(RenderType type,
                                 java.util.List<Entry> entries) {
        // Each entry binds and sets up state on its own. Entries whose mesh is closed are skipped.
        // A nonzero copy throws and stops the rest of the list.
        for (Entry e : entries) {
            e.mesh.draw(type, e.modelView, e.r, e.g, e.b, e.a, e.modelOffset, e.copy);
        }
    }

    public int vertexCount() {
        return vertexCount;
    }

    /// Always 1 here.
    public int copies() {
        return 1;
    }

    /// The GL name of the device buffer, or 0 when the backend is not OpenGL.
    public int glVertexBuffer() {
        return RenderBackend.glBufferName(buffer);
    }

    /// Safe to call twice; only the first call frees the buffer.
    @Override
    public void close() {
        // The flag is set before the buffer is freed, so later draws and closes skip it even if
        // freeing throws.
        if (closed) return;
        closed = true;
        buffer.close();
    }
}
