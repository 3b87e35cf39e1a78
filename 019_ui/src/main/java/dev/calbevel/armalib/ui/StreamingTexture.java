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
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * A texture that raw pixel data is streamed into, one upload per frame,
 * instead of allocating a new {@code NativeImage} per frame.
 *
 * <p>{@link #upload} reads straight out of the given buffer's native address
 * ({@code MemoryUtil.memAddress}) with {@code glTexSubImage2D}, so no
 * Java-heap staging copy is allocated per frame. The backing GL texture is
 * only reallocated when the frame size changes.
 *
 * <p>Uploading must run on the render thread (asserted).
 */
public class StreamingTexture extends AbstractTexture {
    private final String label;
    /**
     * Both are 0 until the first upload, so the first upload always allocates.
     */
    private int width;
    private int height;

    public StreamingTexture(String label) {
        this.label = Objects.requireNonNull(label, "label");
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    @Override
    public void m_6704_(ResourceManager manager) {
        // Nothing to load -- the first upload allocates the texture.
    }

    /**
     * Upload {@code pixels} (tightly packed {@code width * height} RGBA, 4
     * bytes per pixel) as this texture's contents, allocating/resizing the
     * backing GL texture if its size changed, with bilinear filtering and
     * clamp-to-edge wrapping when freshly allocated. Render thread only.
     *
     * <p>{@code pixels} must remain valid for the duration of this call only
     * (it is read live out of {@link MemoryUtil#memAddress}); no reference to
     * it is retained afterwards.
     */
    public void upload(ByteBuffer pixels, int width, int height) {
        RenderSystem.assertOnRenderThread();
        // A zero size would otherwise allocate an empty texture.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("size " + width + "x" + height);
        }

        // Save and restore whatever the caller had bound, plus the
        // PIXEL_UNPACK_BUFFER binding and every pixel-store value this touches.
        var previousTexture = GlStateManager._getInteger(GL30.GL_TEXTURE_BINDING_2D);
        var previousPixelUnpackBuffer = GlStateManager._getInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        var previousUnpackRowLength = GlStateManager._getInteger(GL11.GL_UNPACK_ROW_LENGTH);
        var previousUnpackSkipRows = GlStateManager._getInteger(GL11.GL_UNPACK_SKIP_ROWS);
        var previousUnpackSkipPixels = GlStateManager._getInteger(GL11.GL_UNPACK_SKIP_PIXELS);
        var previousUnpackAlignment = GlStateManager._getInteger(GL11.GL_UNPACK_ALIGNMENT);

        try {
            // With an unpack buffer bound, the pointer below would be read as an
            // offset into that buffer rather than as client memory.
            if (previousPixelUnpackBuffer != 0) {
                // Without this unbind, the address passed to glTexSubImage2D would be read as a
                // buffer offset.
                GlStateManager._glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            }

            // Reallocation and the filter and wrap setup happen only on a size change; the same
            // size reuses the existing storage.
            if (width != this.width || height != this.height) {
                TextureUtil.prepareImage(m_117963_(), width, height);
                m_117960_(true, false); // bilinear, no mipmaps
                // Clamp, never repeat, at the edges.
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                this.width = width;
                this.height = height;
            } else {
                m_117966_();
            }

            // Row length 0 means rows are exactly width pixels long. An alignment of 4 fits any
            // width, because every RGBA row is a multiple of 4 bytes.
            GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
            // pixels must hold at least width * height * 4 bytes from its position. For example,
            // 640 × 360 needs 921,600 bytes.
            GlStateManager._texSubImage2D(
                    GL11.GL_TEXTURE_2D,
                    0,
                    0,
                    0,
                    width,
                    height,
                    GL11.GL_RGBA,
                    GL11.GL_UNSIGNED_BYTE,
                    MemoryUtil.memAddress(pixels));
        } finally {
            // These restores run even when the upload throws, so the caller's GL state comes back
            // either way.
            GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, previousUnpackRowLength);
            GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, previousUnpackSkipRows);
            GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, previousUnpackSkipPixels);
            GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, previousUnpackAlignment);
            if (previousPixelUnpackBuffer != 0) {
                GlStateManager._glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, previousPixelUnpackBuffer);
            }
            // Rebinding last leaves the caller's texture bound on the unit that was active.
            GlStateManager._bindTexture(previousTexture);
            // Keep the buffer reachable until the upload has read from its native address.
            Reference.reachabilityFence(pixels);
        }
    }
}
