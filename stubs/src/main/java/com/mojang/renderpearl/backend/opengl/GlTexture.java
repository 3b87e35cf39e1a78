// Stand-in for the OpenGL backend's texture: a GpuTexture with a GL texture name (the host's device never makes one).
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

import java.util.function.Supplier;

public class GlTexture extends GpuTexture {
    private final int id;

    public GlTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height, int depthOrLayers,
                     int mipLevels, int id) {
        super(label, usage, format, width, height, depthOrLayers, mipLevels);
        this.id = id;
    }

    public int glId() {
        return id;
    }
}
