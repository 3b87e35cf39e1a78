// Stand-in for the renderer's RenderPass: nothing reaches a GPU; each draw is recorded with what was bound for it.
package com.mojang.renderpearl.api.commands;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public class RenderPass implements AutoCloseable {
    /** One draw: the pass's label, the pipeline, the uniforms and vertex buffer bound, and the vertex range. */
    public record Draw(String pass, RenderPipeline pipeline, Map<String, GpuBufferSlice> uniforms,
                       GpuBuffer vertexBuffer, int firstVertex, int vertexCount) {
    }

    private final String label;
    private final Consumer<Draw> drawn;
    private final Map<String, GpuBufferSlice> uniforms = new LinkedHashMap<>();
    private RenderPipeline pipeline;
    private GpuBuffer vertexBuffer;
    private boolean closed;

    public RenderPass(String label, Consumer<Draw> drawn) {
        this.label = label;
        this.drawn = drawn;
    }

    public void setPipeline(RenderPipeline pipeline) {
        open();
        this.pipeline = pipeline;
    }

    /** Sets the pipeline {@code compiled} was compiled from by the device. */
    public void setPipeline(CompiledRenderPipeline compiled) {
        setPipeline(RenderSystem.getDevice().source(compiled));
    }

    /** Binds a texture view to a sampler uniform; no draw reads it in the host. */
    public void setUniform(String name, GpuTextureView view, GpuSampler sampler) {
        open();
    }

    public void setUniform(String name, GpuBuffer buffer) {
        setUniform(name, buffer.slice());
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        open();
        uniforms.put(name, slice);
    }

    public void setVertexBuffer(int slot, GpuBuffer buffer) {
        open();
        if (slot == 0) vertexBuffer = buffer;
    }

    public void draw(int firstVertex, int vertexCount) {
        open();
        if (pipeline == null) throw new IllegalStateException("draw with no pipeline set");
        drawn.accept(new Draw(label, pipeline, Map.copyOf(uniforms), vertexBuffer, firstVertex, vertexCount));
    }

    /** Draws {@code instanceCount} instances; recorded as one draw. */
    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        draw(firstVertex, vertexCount);
    }

    private void open() {
        if (closed) throw new IllegalStateException("render pass " + label + " is closed");
    }

    @Override
    public void close() {
        closed = true;
    }
}
