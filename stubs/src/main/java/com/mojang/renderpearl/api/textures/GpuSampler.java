// Stand-in for the renderer's texture sampler: its filter, edge mode and mipmapping (there is no GPU in the host).
package com.mojang.renderpearl.api.textures;

public record GpuSampler(FilterMode filter, boolean repeat, boolean mipmaps) {
}
