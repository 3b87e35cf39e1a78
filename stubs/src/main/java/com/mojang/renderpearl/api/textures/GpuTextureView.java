// Stand-in for the renderer's GpuTextureView: a view onto some mip levels of a texture; there is no GPU in the host.
package com.mojang.renderpearl.api.textures;

public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    private final int baseMipLevel;
    private final int mipLevels;
    private boolean closed;

    public GpuTextureView() {
        this(null, 0, 0);
    }

    /** A view onto {@code mipLevels} levels of {@code texture} from {@code baseMipLevel}. */
    public GpuTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        this.texture = texture;
        this.baseMipLevel = baseMipLevel;
        this.mipLevels = mipLevels;
    }

    public GpuTexture texture() {
        return texture;
    }

    public int baseMipLevel() {
        return baseMipLevel;
    }

    public int mipLevels() {
        return mipLevels;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
