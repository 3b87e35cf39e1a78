// Stand-in for the renderer's CommandEncoder: opens render passes whose draws the device records.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class CommandEncoder {
    private final Consumer<RenderPass.Draw> drawn;

    public CommandEncoder(Consumer<RenderPass.Draw> drawn) {
        this.drawn = drawn;
    }

    /** A pass drawing into {@code colour} (and {@code depth} when not null); the clears do nothing in the host. */
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colour, Optional<Integer> clearColour,
                                       GpuTextureView depth, OptionalDouble clearDepth) {
        return new RenderPass(label.get(), drawn);
    }

    /** A pass drawing into {@code colour} only. */
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colour, Optional<Integer> clearColour) {
        return createRenderPass(label, colour, clearColour, null, OptionalDouble.empty());
    }

    /** Copies a {@code width}x{@code height} block of RGBA from {@code pixels}' position into the texture, which keeps it. */
    public void writeToTexture(GpuTexture texture, ByteBuffer pixels, int mipLevel, int depthOrLayer, int x, int y,
                               int width, int height) {
        texture.write(mipLevel, x, y, width, height, pixels);
    }
}
