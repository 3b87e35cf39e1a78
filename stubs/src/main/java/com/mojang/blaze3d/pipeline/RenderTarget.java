// Stand-in for Minecraft's RenderTarget: a colour and optional depth target; the host allocates no textures, so its views are null.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.textures.GpuTextureView;

public class RenderTarget {
    public final int width;
    public final int height;
    private final boolean useDepth;

    public RenderTarget(int width, int height, boolean useDepth) {
        this.width = width;
        this.height = height;
        this.useDepth = useDepth;
    }

    public GpuTextureView getColorTextureView() {
        return null;
    }

    public boolean hasDepth() {
        return useDepth;
    }

    public GpuTextureView getDepthTextureView() {
        return null;
    }
}
