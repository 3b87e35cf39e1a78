// Stand-in for the GPU device: there is no GPU in the host; pipelines compile when they have a location.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class GpuDevice {
    private final Map<RenderPipeline, CompiledRenderPipeline> compiled = new ConcurrentHashMap<>();

    public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline) {
        return compiled.computeIfAbsent(pipeline, p -> {
            boolean valid = p.getLocation() != null;
            return () -> valid;
        });
    }

    public CompiledRenderPipeline compiled(RenderPipeline pipeline) {
        return compiled.get(pipeline);
    }

    /** The pipeline {@code pipeline} was compiled from, or null when this device did not compile it. */
    public RenderPipeline source(CompiledRenderPipeline pipeline) {
        for (Map.Entry<RenderPipeline, CompiledRenderPipeline> entry : compiled.entrySet()) {
            if (entry.getValue() == pipeline) return entry.getKey();
        }
        return null;
    }

    /** A texture whose levels keep the pixels written to them. */
    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height,
                                    int depthOrLayers, int mipLevels) {
        return new GpuTexture(label, usage, format, width, height, depthOrLayers, mipLevels);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return createTextureView(texture, 0, texture.getMipLevels());
    }

    public GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        return new GpuTextureView(texture, baseMipLevel, mipLevels);
    }

    /** What the device is: the host's backend is named "Host", so nothing takes an OpenGL-only path. */
    public record DeviceInfo(String backendName) {
    }

    private static final DeviceInfo INFO = new DeviceInfo("Host");
    /** Draws recorded since the last {@link #takeDraws}, oldest first; capped so an unread log cannot grow forever. */
    private final ArrayDeque<RenderPass.Draw> draws = new ArrayDeque<>();
    private static final int MAX_DRAWS = 65536;

    public DeviceInfo getDeviceInfo() {
        return INFO;
    }

    /** A buffer holding a copy of {@code data}'s remaining bytes. */
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        return new GpuBuffer(label, usage, data);
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder(this::recordDraw);
    }

    private synchronized void recordDraw(RenderPass.Draw draw) {
        if (draws.size() >= MAX_DRAWS) draws.removeFirst();
        draws.add(draw);
    }

    /** Host side: the draws recorded since the last call, and forgets them. */
    public synchronized List<RenderPass.Draw> takeDraws() {
        List<RenderPass.Draw> taken = List.copyOf(draws);
        draws.clear();
        return taken;
    }
}
