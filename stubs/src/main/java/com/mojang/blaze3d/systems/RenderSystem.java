// Stand-in for RenderSystem: hands out the host's GPU device stand-in.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static CompiledRenderPipeline getCompiledPipelineNullable(RenderPipeline pipeline) {
        return DEVICE.compiled(pipeline);
    }
}
