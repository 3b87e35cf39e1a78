// Stand-in for the render system's sampler cache: one sampler per filter, edge mode and mipmapping.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

public final class SamplerCache {
    public GpuSampler getRepeat(FilterMode filter) {
        return new GpuSampler(filter, true, false);
    }

    public GpuSampler getClampToEdge(FilterMode filter) {
        return getClampToEdge(filter, false);
    }

    public GpuSampler getClampToEdge(FilterMode filter, boolean mipmaps) {
        return new GpuSampler(filter, false, mipmaps);
    }
}
