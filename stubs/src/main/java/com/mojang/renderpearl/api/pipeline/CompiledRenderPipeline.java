// Stand-in for the renderer's CompiledRenderPipeline.
package com.mojang.renderpearl.api.pipeline;

public interface CompiledRenderPipeline {
    boolean isValid();
}
