package com.callaza.soundstage.client.video;

import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.callaza.soundstage.client.render.SoundstageRenderTypes;

import dev.calbevel.armalib.platform.client.render.RenderBackend;
import dev.calbevel.armalib.ui.StreamingTexture;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.function.Supplier;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL45;

/**
 * A {@link StreamingTexture} holding the video's pixels, uploaded in place through
 * {@link #upload}.
 *
 * <p>On OpenGL the upload regenerates the mip chain with the driver; elsewhere it fills the chain
 * on the GPU with render passes (see {@link SoundstageRenderTypes#videoMipReady()}).
 */
public final class VideoTexture extends StreamingTexture {
    private static final String LABEL = "soundstage video";

    private VideoTexture(boolean mipmapped) {
        super(LABEL, mipmapped);
    }

    /** Creates a video texture with mip levels when the backend can fill them. */
    public static VideoTexture create() {
        // Mipmapping is fixed at creation, so a backend that cannot fill the levels gets a texture
        // without them, never one with stale levels.
        return new VideoTexture(mipmapsFillable());
    }

    private static boolean mipmapsFillable() {
        if (RenderBackend.isOpenGl()) {
            return true;
        }
        // Off OpenGL the chain is filled with render passes, so it needs the mip pipeline.
        return SoundstageRenderTypes.videoMipReady();
    }

    @Override
    public void upload(ByteBuffer pixels, int width, int height) {
        // The base level must hold the new pixels before any mip level is derived from it.
        super.upload(pixels, width, height);
        if (!mipmapped()) {
            return;
        }
        if (!RenderBackend.isOpenGl()) {
            // Fill the chain level-by-level on the GPU through render passes.
            fillLevels();
            return;
        }
        generateMipmaps(glName());
    }

    private static void generateMipmaps(int texture) {
        // GL name 0 is no texture object, so there is nothing to regenerate.
        if (texture == 0) {
            return;
        }
        if (GL.getCapabilities().OpenGL45) {
            GL45.glGenerateTextureMipmap(texture);
            return;
        }
        // Without DSA: bind the texture only long enough to regenerate its mips, then restore
        // whatever was bound.
        int bound = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        } finally {
            // Runs even if mip generation throws, so the caller's binding is always restored.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, bound);
        }
    }

    private static final Supplier<String> PASS_LABEL = () -> "soundstage video mip level";

    /**
     * Writes mip levels 1..N by downsampling level {@code i-1} into level {@code i} with the {@link
     * SoundstageRenderTypes#VIDEO_MIP_PIPELINE downsample pipeline}, one render pass per level.
     */
    private void fillLevels() {
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // Linear filtering blends neighbouring texels while downsampling, and clamping keeps edge
        // texels from wrapping.
        GpuSampler linear = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        int levels = mipLevels(width(), height());
        for (int level = 1; level < levels; level++) {
            // Levels run in ascending order because each pass reads level - 1, which the previous
            // pass has just written. Level 0 is the uploaded image, so the loop starts at 1.
            try (RenderPass pass = encoder.createRenderPass(PASS_LABEL, levelView(level), Optional.empty())) {
                pass.setPipeline(SoundstageRenderTypes.VIDEO_MIP_PIPELINE);
                pass.bindTexture("InSampler", levelView(level - 1), linear);
                pass.draw(3, 1, 0, 0);
            }
        }
    }
}
