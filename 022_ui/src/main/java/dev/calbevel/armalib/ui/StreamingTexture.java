package dev.calbevel.armalib.ui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.TextureFormat;

import java.lang.ref.Reference;
import java.nio.ByteBuffer;
import java.util.Objects;

import net.minecraft.class_1011;
import net.minecraft.class_1044;

/**
 * A re-usable RGBA8 texture that can be uploaded to each frame.
 *
 * <p>The underlying GPU texture is allocated lazily on the first
 * {@link #upload} call and re-allocated whenever the frame size changes.
 */
public class StreamingTexture extends class_1044 {

    private final String label;
    private int width;
    private int height;

    public StreamingTexture(String label) {
        this.label = Objects.requireNonNull(label, "label");
    }

    public int width()  { return width; }
    public int height() { return height; }

    /**
     * Upload an RGBA frame to this texture, allocating or re-allocating if the
     * dimensions changed. Must be called on the render thread.
     */
    public void upload(ByteBuffer pixels, int width, int height) {
        RenderSystem.assertOnRenderThread();
        // Zero or negative sizes are rejected before anything is allocated.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("size " + width + "x" + height);
        }

        try {
            // A new texture is created only when none exists yet or the size changed; a same-size
            // frame reuses it and only rewrites the pixels.
            if (this.field_56974 == null || width != this.width || height != this.height) {
                if (this.field_56974 != null) {
                    // The existing texture is closed before its field is replaced.
                    close();
                }
                this.field_56974 = RenderSystem.getDevice().createTexture(
                        () -> this.label,
                        5, // usage flags
                        TextureFormat.RGBA8,
                        width,
                        height,
                        1,
                        1
                );
                this.field_60597 = RenderSystem.getDevice().createTextureView(this.field_56974);
                this.field_63613 = RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR);
                // The size is stored only after creation, since the check above compares against
                // it.
                this.width  = width;
                this.height = height;
            }

            // Writes the full frame at offset 0,0, so pixels must hold width*height*4 bytes of
            // RGBA8 data; a 1920x1080 frame needs 8,294,400 bytes.
            RenderSystem.getDevice().createCommandEncoder().writeToTexture(
                    this.field_56974,
                    pixels,
                    class_1011.class_1012.field_4997,
                    0, 0, 0, 0,
                    width, height
            );
        } finally {
            // Keep the source buffer reachable until the upload call has returned.
            Reference.reachabilityFence(pixels);
        }
    }
}
