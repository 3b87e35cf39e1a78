// Stand-in for the OpenGL backend's buffer: a GpuBuffer with a GL buffer name (the host's device never makes one).
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

public class GlBuffer extends GpuBuffer {
    private final int handle;

    public GlBuffer(Supplier<String> label, int usage, ByteBuffer data, int handle) {
        super(label, usage, data);
        this.handle = handle;
    }

    public int handle() {
        return handle;
    }
}
