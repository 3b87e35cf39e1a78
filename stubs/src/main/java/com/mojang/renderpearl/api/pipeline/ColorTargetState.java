// Stand-in for the renderer's ColorTargetState: a pipeline's colour output; a null blend writes opaquely.
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState(BlendFunction blendFunction) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(null);
}
