package dev.calbevel.armalib.platform.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.rendertype.RenderType;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.MeshData;

/// A [MeshData] uploaded once into its own [VertexBuffer] and drawn any number of times afterwards.
///
/// This buffer holds exactly one copy: [upload] rejects any other copy count and [draw] rejects
/// any copy index but 0, so a wrong count fails loudly instead of drawing too few copies.
///
/// A [VertexBuffer] is render-thread state, so [upload] asserts its thread.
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

    private final VertexBuffer buffer;
    private final int vertexCount;
    private boolean closed;

    private RetainedMesh(VertexBuffer buffer, int vertexCount) {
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
        VertexBuffer buffer =
                new VertexBuffer(
                        VertexBuffer.Usage.STATIC);
        // The buffer is bound before the fill and unbound after it, the same bracket [draw] uses.
        buffer.bind();
        buffer.upload(mesh);
        VertexBuffer.unbind();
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

    /// Draws under [type]'s render state, tinted by the shader colour. [modelOffset] and [normal]
    /// are accepted but not used by this buffer. Does nothing once closed.
    public void draw(RenderType type, org.joml.Matrix4f modelView,
                     float r, float g, float b, float a, org.joml.Vector3f modelOffset,
                     int copy, org.joml.Matrix3fc normal) {
        // A closed mesh draws nothing instead of touching a freed buffer.
        if (closed) return;
        // Checked after the closed test, so a closed mesh ignores even a bad copy index.
        if (copy != 0) {
            throw new IndexOutOfBoundsException("copy " + copy + " of 1");
        }
        // The state is set up before the try, so if setup throws, the finally never tears it down.
        type.setupRenderState();
        try {
            RenderSystem.setShaderColor(r, g, b, a);
            buffer.bind();
            buffer.drawWithShader(modelView, RenderSystem.getProjectionMatrix(),
                    RenderSystem.getShader());
        } finally {
            // The colour is reset to white even when the draw throws, so the tint does not reach
            // later draws. The teardown runs in reverse order of setup.
            RenderSystem.setShaderColor(1, 1, 1, 1);
            VertexBuffer.unbind();
            type.clearRenderState();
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

    /// Always 0: this buffer exposes no GL vertex-buffer name.
    public int glVertexBuffer() {
        return 0;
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
