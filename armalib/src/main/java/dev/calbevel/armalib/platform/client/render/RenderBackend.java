package dev.calbevel.armalib.platform.client.render;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.backend.opengl.GlBuffer;

/**
 * Identifies the live render device's backend, and yields its raw GL buffer
 * names where there is one. The device is looked up through
 * {@link RenderSystem#tryGetDevice()}, so every method copes with no device.
 */
public final class RenderBackend {
    private RenderBackend() {}

    /**
     * Whether the live device's backend is named {@code "OpenGL"};
     * {@code false} with no device.
     */
    public static boolean isOpenGl() {
        GpuDevice device = RenderSystem.tryGetDevice();
        // No device gives false, and the constant-first equals gives false rather than throwing on
        // a null backend name.
        return device != null && "OpenGL".equals(device.getDeviceInfo().backendName());
    }

    /**
     * The live device's backend name, or {@code null} with no device.
     */
    public static String name() {
        GpuDevice device = RenderSystem.tryGetDevice();
        return device == null ? null : device.getDeviceInfo().backendName();
    }

    /**
     * The GL buffer object name behind {@code buffer}, or 0 when it is not an
     * open {@link GlBuffer}.
     */
    public static int glBufferName(GpuBuffer buffer) {
        // 0 stands for no usable buffer: a non-GL buffer and a closed GL buffer both map to it.
        return buffer instanceof GlBuffer gl && !gl.isClosed() ? gl.handle() : 0;
    }
}
