// Stand-in for the renderer's GpuFormat: the pixel format of a texture.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    RGBA8_UNORM(4);

    private final int pixelSize;

    GpuFormat(int pixelSize) {
        this.pixelSize = pixelSize;
    }

    /** Bytes per pixel. */
    public int pixelSize() {
        return pixelSize;
    }
}
