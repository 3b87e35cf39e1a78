// Stand-in for Minecraft's AbstractTexture: a texture the texture manager holds; there is no GPU in the host.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public abstract class AbstractTexture implements AutoCloseable {
    protected GpuSampler sampler;
    /** The texture and its view once allocated; null before and after. */
    protected GpuTexture texture;
    protected GpuTextureView textureView;

    public GpuTexture getTexture() {
        return texture;
    }

    public GpuTextureView getTextureView() {
        return textureView;
    }

    /** Closes the view and the texture and forgets both. */
    protected void releaseTextures() {
        if (textureView != null) textureView.close();
        if (texture != null) texture.close();
        textureView = null;
        texture = null;
    }

    @Override
    public void close() {
        releaseTextures();
    }
}
