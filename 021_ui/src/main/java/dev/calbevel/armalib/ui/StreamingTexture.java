package dev.calbevel.armalib.ui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.Objects;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL21;
import org.lwjgl.system.MemoryUtil;

/**
 * Текстура для потокового источника: не имеет стартовых пикселей, каждый кадр заливается
 * снаружи через {@link #upload(ByteBuffer, int, int)}. Хранилище текстуры выделяется заново
 * только при смене размера кадра, иначе кадр пишется поверх через {@code glTexSubImage2D}.
 */
public class StreamingTexture extends AbstractTexture {

    private final String label;

    /** {@code false} → один уровень; {@code true} → полная цепь mip-уровней. */
    private final boolean mipmapped;

    private int width;
    private int height;

    public StreamingTexture(String label) {
        this(label, false);
    }

    public StreamingTexture(String label, boolean mipmapped) {
        this.label = Objects.requireNonNull(label, "label");
        this.mipmapped = mipmapped;
    }

    /** Текущая ширина выделенного хранилища (= размер последнего залитого кадра). */
    public int width() {
        return width;
    }

    /** Текущая высота выделенного хранилища (= размер последнего залитого кадра). */
    public int height() {
        return height;
    }

    public boolean mipmapped() {
        return mipmapped;
    }

    /**
     * Число уровней: {@code mipmapped=false} → {@code 1}; иначе
     * {@code floor(log2(longSide)) + 1}.
     */
    public int mipLevels(int width, int height) {
        if (!mipmapped) {
            return 1;
        }
        return 32 - Integer.numberOfLeadingZeros(Math.max(width, height));
    }

    /** GL-id текстуры; {@code 0} до первого кадра. */
    public int glName() {
        return width > 0 ? getId() : 0;
    }

    @Override
    public void load(ResourceManager manager) {
        // Намеренно пусто: пиксели приходят только через upload.
    }

    /**
     * Принять один кадр: RGBA8, плотно упакованные пиксели. При смене размера хранилище
     * выделяется заново, затем кадр заливается в базовый уровень. Состояние GL (привязка
     * текстуры, unpack-буфер, параметры распаковки) восстанавливается после заливки.
     *
     * @param pixels кадр размером {@code width*height*4} байт; адрес снимается через
     *               {@link MemoryUtil#memAddress(ByteBuffer)}.
     * @param width  ширина кадра; {@code >0}
     * @param height высота кадра; {@code >0}
     */
    public void upload(ByteBuffer pixels, int width, int height) {
        // GL state may only be touched from the render thread, so calls from other threads fail
        // here before any state is read or changed.
        RenderSystem.assertOnRenderThread();
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("size " + width + "x" + height);
        }
        // All six values are saved before anything changes, so the finally block can restore the
        // caller's state even if allocation or upload throws.
        int prevTex = com.mojang.blaze3d.platform.GlStateManager._getInteger(GL11.GL_TEXTURE_BINDING_2D);
        int prevPBO = com.mojang.blaze3d.platform.GlStateManager._getInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        int prevRowLen = com.mojang.blaze3d.platform.GlStateManager._getInteger(GL11.GL_UNPACK_ROW_LENGTH);
        int prevSkipRows = com.mojang.blaze3d.platform.GlStateManager._getInteger(GL11.GL_UNPACK_SKIP_ROWS);
        int prevSkipPx = com.mojang.blaze3d.platform.GlStateManager._getInteger(GL11.GL_UNPACK_SKIP_PIXELS);
        int prevAlign = com.mojang.blaze3d.platform.GlStateManager._getInteger(GL11.GL_UNPACK_ALIGNMENT);
        try {
            // Пиксели читаются из клиентской памяти, поэтому привязанный unpack-буфер снимаем.
            if (prevPBO != 0) {
                com.mojang.blaze3d.platform.GlStateManager._glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            }
            // Fields start at 0 and valid sizes are >0, so the first frame always takes this
            // branch and allocates storage.
            if (width != this.width || height != this.height) {
                com.mojang.blaze3d.platform.TextureUtil.prepareImage(
                        this.getId(), mipLevels(width, height) - 1, width, height);
                setFilter(true, mipmapped);
                com.mojang.blaze3d.platform.GlStateManager._texParameter(
                        GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                com.mojang.blaze3d.platform.GlStateManager._texParameter(
                        GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                // The size is stored only after allocation succeeds, so a failed call is retried
                // on the next frame.
                this.width = width;
                this.height = height;
            } else {
                // The size is unchanged, so storage is reused and only binding is needed before
                // level 0 is overwritten in place.
                bind();
            }
            // Параметры распаковки по умолчанию: пиксели плотно упакованы.
            com.mojang.blaze3d.platform.GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
            com.mojang.blaze3d.platform.GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
            com.mojang.blaze3d.platform.GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            // One RGBA8 pixel is 4 bytes, so every row length is a multiple of 4 and alignment 4
            // adds no padding.
            com.mojang.blaze3d.platform.GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
            com.mojang.blaze3d.platform.GlStateManager._texSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0,
                    width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, MemoryUtil.memAddress(pixels));
        } finally {
            com.mojang.blaze3d.platform.GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, prevRowLen);
            com.mojang.blaze3d.platform.GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, prevSkipRows);
            com.mojang.blaze3d.platform.GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, prevSkipPx);
            com.mojang.blaze3d.platform.GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, prevAlign);
            // A buffer is rebound only if one was unbound above; when none was bound, the binding
            // was never touched.
            if (prevPBO != 0) {
                com.mojang.blaze3d.platform.GlStateManager._glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, prevPBO);
            }
            // The caller's texture is bound again, so this texture is not left bound after return.
            com.mojang.blaze3d.platform.GlStateManager._bindTexture(prevTex);
            // Буфер должен оставаться живым, пока GL читает его по сырому адресу.
            java.lang.ref.Reference.reachabilityFence(pixels);
        }
    }

}
