package dev.calbevel.armalib.ui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import dev.calbevel.armalib.platform.client.render.RenderBackend;

import java.lang.ref.Reference;
import java.nio.ByteBuffer;
import java.util.Objects;

import net.minecraft.client.renderer.texture.AbstractTexture;

/**
 * A texture whose pixels are replaced in place each {@link #upload}. The same instance is kept for
 * its whole lifetime; the GPU texture is reallocated only when the uploaded size changes.
 *
 * <p>When mipmapped, the number of levels depends on whether the render backend is OpenGL. Views
 * onto single levels are created lazily by {@link #levelView}.
 */
public class StreamingTexture extends AbstractTexture {
    private final String label;
    private final boolean mipmapped;

    private int width;
    private int height;
    private GpuTextureView[] levelViews;

    /** A texture without mip levels. */
    public StreamingTexture(String label) {
        this(label, false);
    }

    /** A texture that allocates mip levels when {@code mipmapped} is set. */
    public StreamingTexture(String label, boolean mipmapped) {
        this.label = Objects.requireNonNull(label, "label");
        this.mipmapped = mipmapped;
    }

    /** Current pixel width, or 0 before the first {@link #upload}. */
    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** Whether this texture allocates mip levels. */
    public boolean mipmapped() {
        return mipmapped;
    }

    /**
     * Mip levels an upload of {@code width}x{@code height} uses. Judged from the backend on every
     * call rather than cached.
     */
    public int mipLevels(int width, int height) {
        // The value is the bit length of the chosen side, floor(log2 n) + 1. For 256x64: off
        // OpenGL it uses min = 64, giving 7 levels; on OpenGL it uses max = 256, giving 9 levels.
        // A 1-pixel side gives 1.
        if (!mipmapped) return 1;
        if (drawnLevels())
            return 32 - Integer.numberOfLeadingZeros(Math.min(width, height));
        return 32 - Integer.numberOfLeadingZeros(Math.max(width, height));
    }

    /**
     * True only when mip levels are wanted and the backend is not OpenGL.
     */
    private boolean drawnLevels() {
        return mipmapped && !RenderBackend.isOpenGl();
    }

    /** View onto the single mip {@code level}, or {@code null} while no texture is allocated. */
    public GpuTextureView levelView(int level) {
        if (texture == null) return null;
        if (levelViews == null) {
            // The view count is fixed by the first call after allocation, so {@code level} must
            // stay below that count.
            levelViews = new GpuTextureView[mipLevels(width, height)];
            for (int l = 0; l < levelViews.length; l++)
                levelViews[l] = RenderSystem.getDevice().createTextureView(texture, l, 1);
        }
        return levelViews[level];
    }

    @Override
    protected void releaseTextures() {
        // Level views are closed before the texture they view is released.
        if (levelViews != null) {
            for (GpuTextureView view : levelViews) view.close();
            levelViews = null;
        }
        super.releaseTextures();
    }

    /** The live GL id while that is what backs the texture, else 0. */
    public int glName() {
        // 0 covers both a non-GL texture and a closed one, so callers must treat 0 as "no name".
        return texture instanceof GlTexture gl && !gl.isClosed()
                ? gl.glId() : 0;
    }

    /**
     * Copies {@code pixels} into the texture, allocating it on first use and reallocating when
     * the size changes.
     */
    public void upload(ByteBuffer pixels, int width, int height) {
        // Size is checked before anything is allocated, so a bad call leaves the current texture
        // untouched.
        RenderSystem.assertOnRenderThread();
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("size " + width + "x" + height);

        try {
            // Same-size uploads reuse the allocation and only rewrite pixels; any size change
            // rebuilds texture, view and sampler.
            if (texture == null || width != this.width || height != this.height) {
                // The old texture is closed before its replacement is created, so two allocations
                // never coexist.
                if (texture != null) close();

                texture = RenderSystem.getDevice().createTexture(
                        () -> label,
                        // Usage bits; the extra bit is added only when the levels are drawn.
                        5 | (drawnLevels() ? 8 : 0),
                        GpuFormat.RGBA8_UNORM,
                        width,
                        height,
                        1,
                        mipLevels(width, height)
                );
                textureView = RenderSystem.getDevice().createTextureView(texture);
                // The sampler's mipmap flag follows the constructor setting, not the backend.
                sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR, mipmapped);
                this.width = width;
                this.height = height;
            }

            // This writes level 0 only; the other levels keep whatever they held.
            RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture, pixels, 0, 0, 0, 0, width, height);
        } finally {
            // Keep the buffer reachable until the copy has been issued.
            Reference.reachabilityFence(pixels);
        }
    }
}
