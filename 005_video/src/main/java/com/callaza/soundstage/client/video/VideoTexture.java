package com.callaza.soundstage.client.video;

import dev.calbevel.armalib.platform.client.render.RenderBackend;
import dev.calbevel.armalib.ui.StreamingTexture;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL45;

/**
 * A streaming texture that holds the current decoded video frame.
 *
 * <p>Level-0 streaming is handled by the shared {@link StreamingTexture}; this subclass only re-fills the mip chain
 * on the GL path.
 */
public final class VideoTexture extends StreamingTexture {

    private static final String LABEL = "soundstage video";

    private VideoTexture(boolean mipmapped) {
        super(LABEL, mipmapped);
    }

    /** Create a texture with {@link RenderBackend}-appropriate mipmap behavior (mipped on GL). */
    public static VideoTexture create() {
        // Mipmaps only on OpenGL, because only GL calls refill them.
        return new VideoTexture(mipmapsFillable());
    }

    private static boolean mipmapsFillable() {
        return RenderBackend.isOpenGl();
    }

    @Override
    public void upload(ByteBuffer pixels, int width, int height) {
        super.upload(pixels, width, height);
        // Each upload replaces only level 0, so the mip chain must be regenerated every frame or
        // minified sampling shows an older frame.
        if (!mipmapped()) return;

        generateMipmaps(glName());
    }

    private static void generateMipmaps(int texture) {
        // GL never names a real texture 0, so there is nothing to fill yet.
        if (texture == 0) return;

        // DSA generates the whole mip chain without a bind/unbind round-trip; fall back to the
        // bind-based path on a context that lacks it.
        if (GL.getCapabilities().OpenGL45) {
            GL45.glGenerateTextureMipmap(texture);
            return;
        }
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        } finally {
            // Restore the binding read above, even if generation throws, so the caller's
            // GL_TEXTURE_2D binding on the active unit is left as it was.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        }
    }
}
