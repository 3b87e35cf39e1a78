package com.callaza.soundstage.client.video;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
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
 * The client-side video surface: a streaming texture re-uploaded per frame whose mip chain,
 * when it has one, is refilled after every upload — in one call on OpenGL, by a chain of
 * downsampling render passes on other back ends.
 */
public final class VideoTexture extends StreamingTexture
{
    private static final String LABEL = "soundstage video";

    private VideoTexture(boolean mipmapped)
    {
        super(LABEL, mipmapped);
    }

    /** The same as {@link #create()}. */
    public VideoTexture()
    {
        this(mipmapsFillable());
    }

    /** A texture with mip levels when the back end can fill them, without them otherwise. */
    public static VideoTexture create()
    {
        // Decided once, at creation. A texture made before the mip pipeline is ready never gets
        // mip levels.
        return new VideoTexture(mipmapsFillable());
    }

    /** Whether {@link #upload} can fill the mip levels: always on OpenGL, elsewhere when the
     *  video mip pipeline is ready. */
    private static boolean mipmapsFillable()
    {
        if (RenderBackend.isOpenGl())
        {
            return true;
        }
        return SoundstageRenderTypes.videoMipReady();
    }

    @Override
    public void upload(ByteBuffer pixels, int width, int height)
    {
        // Only the base level receives the pixels; every lower level is derived from it below.
        super.upload(pixels, width, height);
        if (!this.mipmapped())
        {
            return;
        }
        if (!RenderBackend.isOpenGl())
        {
            // Other back ends: downsample level by level with render passes.
            this.fillLevels();
            return;
        }
        generateMipmaps(this.glName());   // OpenGL: the whole chain in one call
    }

    /** Generates the whole chain in one call: GL 4.5's direct state access where available,
     *  otherwise through the 2D binding point, which is restored afterwards. */
    private static void generateMipmaps(int texture)
    {
        // A name of 0 means there is no OpenGL texture to work on.
        if (texture == 0)
        {
            return;
        }
        if (GL.getCapabilities().OpenGL45)
        {
            GL45.glGenerateTextureMipmap(texture);
            return;
        }
        // The previous 2D binding is saved and restored, so other code that relies on the current
        // binding still finds its own texture bound.
        int bound = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try
        {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        }
        finally
        {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, bound);
        }
    }

    /** The label of each mip level's render pass. */
    private static final Supplier<String> PASS_LABEL =
            () -> "soundstage video mip level";

    private void fillLevels()
    {
        CompiledRenderPipeline pipeline = RenderSystem.getCompiledPipelineNullable(SoundstageRenderTypes.VIDEO_MIP_PIPELINE);
        // Without the compiled pipeline, the lower levels keep their earlier contents.
        if (pipeline == null)
        {
            return;
        }
        CommandEncoder encoder =
                RenderSystem.getDevice().createCommandEncoder();
        GpuSampler linear = RenderSystem.getSamplerCache()
                .getClampToEdge(FilterMode.LINEAR);
        // Each level below the base is drawn from the one above it.
        int levels = mipLevels(width(), height());
        // Starts at 1 because level 0 is the uploaded frame. Levels go in order because each pass
        // samples the one just written.
        for (int level = 1; level < levels; level++)
        {
            try (RenderPass pass = encoder.createRenderPass(
                    PASS_LABEL, levelView(level), Optional.empty()))
            {
                pass.setPipeline(pipeline);
                // Linear clamp-to-edge sampling blends neighbouring texels without pulling in
                // texels from the opposite edge.
                pass.setUniform("InSampler", levelView(level - 1), linear);
                pass.draw(3, 1, 0, 0);   // full-screen triangle
            }
        }
    }
}
