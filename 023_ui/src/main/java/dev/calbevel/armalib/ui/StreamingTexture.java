/*
 * Streams RGBA8 pixel data from a buffer into a single 2D GL texture on the render thread.
 * upload() allocates storage and sets clamped, blurred sampling only when the size differs from
 * the last upload; otherwise it rewrites level 0 of the existing storage. It saves and restores
 * the texture binding, the pixel-unpack buffer binding and the unpack pixel-store settings around
 * each upload, so the caller's GL state is unchanged. width and height stay 0 until the first
 * upload, and glName() depends on that.
 */
package dev.calbevel.armalib.ui;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.ref.Reference;
import java.nio.ByteBuffer;
import java.util.Objects;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL21;
import org.lwjgl.system.MemoryUtil;

/** Dynamic GL texture uploader. Re-allocates storage only when dimensions change. */
public class StreamingTexture extends AbstractTexture {
    private final String label;
    private final boolean mipmapped;
    /**
     * Size of the currently allocated storage. It is 0 before any upload, so the first upload
     * always takes the allocation path.
     */
    private int width;
    private int height;

    public StreamingTexture(String label) {
        this(label, false);
    }

    public StreamingTexture(String label, boolean mipmapped) {
        this.label = Objects.requireNonNull(label, "label");
        this.mipmapped = mipmapped;
    }

    public int width() {
        return this.width;
    }

    public int height() {
        return this.height;
    }

    public boolean mipmapped() {
        return this.mipmapped;
    }

    public int mipLevels(int width, int height) {
        if (!this.mipmapped) return 1;
        // Counts the levels down to 1x1. For 256x128, numberOfLeadingZeros(256) is 23, which gives
        // 32 - 23 = 9 levels.
        return 32 - Integer.numberOfLeadingZeros(Math.max(width, height));
    }

    /** GL texture name, or 0 while nothing has been uploaded yet. */
    public int glName() {
        // width is set only after storage has been allocated, so a positive width means the
        // texture has storage.
        return this.width > 0 ? this.m_117963_() : 0;
    }

    @Override
    public void m_6704_(ResourceManager resourceManager) {
        // Driven externally via upload(). pixels is an RGBA8 buffer of size width*height*4.
    }

    public void upload(ByteBuffer pixels, int width, int height) {
        RenderSystem.assertOnRenderThread();
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("size " + width + "x" + height);
        }
        // These values are saved here and restored in the finally block, even if the upload
        // throws.
        int prevTex = GlStateManager._getInteger(GL11.GL_TEXTURE_BINDING_2D);
        int prevPbo = GlStateManager._getInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        int prevRowLen = GlStateManager._getInteger(GL11.GL_UNPACK_ROW_LENGTH);
        int prevSkipRows = GlStateManager._getInteger(GL11.GL_UNPACK_SKIP_ROWS);
        int prevSkipPixels = GlStateManager._getInteger(GL11.GL_UNPACK_SKIP_PIXELS);
        int prevAlign = GlStateManager._getInteger(GL11.GL_UNPACK_ALIGNMENT);
        try {
            // While a pixel-unpack buffer is bound, GL reads the pointer as an offset into that
            // buffer instead of client memory.
            if (prevPbo != 0) {
                GlStateManager._glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            }
            if (width != this.width || height != this.height) {
                // prepareImage takes the highest mip level index, hence mipLevels minus one, which
                // is 0 when not mipmapped.
                TextureUtil.prepareImage(this.m_117963_(), this.mipLevels(width, height) - 1, width, height);
                this.m_117960_(/* blur */ true, this.mipmapped);
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                this.width = width;
                this.height = height;
            } else {
                this.m_117966_();
            }
            // Resets unpack state to tightly packed rows. Alignment 4 always fits RGBA8 because
            // each row is width*4 bytes.
            GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
            GlStateManager._texSubImage2D(
                GL11.GL_TEXTURE_2D,
                0,
                0,
                0,
                width,
                height,
                GL11.GL_RGBA,
                GL11.GL_UNSIGNED_BYTE,
                MemoryUtil.memAddress(pixels)
            );
        } finally {
            GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, prevRowLen);
            GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, prevSkipRows);
            GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, prevSkipPixels);
            GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, prevAlign);
            if (prevPbo != 0) {
                GlStateManager._glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, prevPbo);
            }
            GlStateManager._bindTexture(prevTex);
            // Keeps the buffer reachable until the native read has finished, so its memory is not
            // freed during the upload.
            Reference.reachabilityFence(pixels);
        }
    }
}
