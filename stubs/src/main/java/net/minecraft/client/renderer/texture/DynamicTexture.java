// Stand-in for Minecraft's DynamicTexture: a texture made from pixels in memory; it keeps the pixels it was given.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    /** Frees the pixels; {@link #getPixels} is null after. */
    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }
}
