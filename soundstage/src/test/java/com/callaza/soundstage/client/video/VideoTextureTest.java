package com.callaza.soundstage.client.video;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callaza.soundstage.client.render.SoundstageRenderTypes;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The video surface on a back end other than OpenGL, which the host's is. */
class VideoTextureTest {

    @Test
    void anUploadIsKeptAndEveryLowerMipLevelIsDrawnAfterIt() {
        RenderSystem.getDevice().precompilePipeline(SoundstageRenderTypes.VIDEO_MIP_PIPELINE);
        SoundstageRenderTypes.videoMipCompiled();
        VideoTexture texture = new VideoTexture();
        ByteBuffer pixels = ByteBuffer.allocateDirect(64 * 32 * 4);
        for (int i = 0; i < 64 * 32; i++) pixels.putInt(i * 4, i * 0x01030507);
        RenderSystem.getDevice().takeDraws();

        texture.upload(pixels, 64, 32);
        texture.upload(pixels, 64, 32);

        // Off OpenGL a 64x32 picture has six levels, from 64x32 down to 2x1: five are drawn per upload.
        List<RenderPass.Draw> draws = RenderSystem.getDevice().takeDraws();
        assertEquals(10, draws.size());
        for (RenderPass.Draw draw : draws) {
            assertEquals(SoundstageRenderTypes.VIDEO_MIP_PIPELINE, draw.pipeline());
            assertEquals(3, draw.vertexCount());
        }
        assertEquals(pixels, texture.getTexture().pixels(0));
    }
}
