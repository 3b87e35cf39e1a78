// Stand-in for the GPU device: there is no GPU in the host; pipelines compile when they have a location.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
}
