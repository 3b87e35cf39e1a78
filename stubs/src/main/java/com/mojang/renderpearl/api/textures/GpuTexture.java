// Stand-in for the renderer's GpuTexture: there is no GPU in the host, so each mip level keeps the last pixels written to it.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

public class GpuTexture implements AutoCloseable {
    private final String label;
    private final int usage;
    private final GpuFormat format;
    private final int width;
    private final int height;
    private final int depthOrLayers;
    private final int mipLevels;
    /** Each level's pixels, rows top first; null until the level is first written. */
    private final byte[][] levels;
    private boolean closed;

    public GpuTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height, int depthOrLayers,
                      int mipLevels) {
        this.label = label.get();
        this.usage = usage;
        this.format = format;
        this.width = width;
        this.height = height;
        this.depthOrLayers = depthOrLayers;
        this.mipLevels = mipLevels;
        this.levels = new byte[mipLevels][];
    }

    public String getLabel() {
        return label;
    }

    public int usage() {
        return usage;
    }

    public GpuFormat getFormat() {
        return format;
    }

    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }

    public int getDepthOrLayers() {
        return depthOrLayers;
    }

    public int getMipLevels() {
        return mipLevels;
    }

    /** Copies a {@code width}x{@code height} block of tightly packed pixels from {@code pixels}' position into {@code mipLevel} at {@code x, y}. */
    public synchronized void write(int mipLevel, int x, int y, int width, int height, ByteBuffer pixels) {
        if (closed) throw new IllegalStateException("texture " + label + " is closed");
        int levelWidth = getWidth(mipLevel);
        if (x < 0 || y < 0 || x + width > levelWidth || y + height > getHeight(mipLevel)) {
            throw new IllegalArgumentException("write of " + width + "x" + height + " at " + x + "," + y
                    + " outside level " + mipLevel + " of " + label);
        }
        int row = width * format.pixelSize();
        if (pixels.remaining() < row * height) throw new IllegalArgumentException("too few pixels for " + label);
        if (levels[mipLevel] == null) levels[mipLevel] = new byte[levelWidth * getHeight(mipLevel) * format.pixelSize()];
        for (int r = 0; r < height; r++) {
            pixels.get(pixels.position() + r * row, levels[mipLevel],
                    ((y + r) * levelWidth + x) * format.pixelSize(), row);
        }
    }

    /** Host side: a copy of the pixels last written to {@code mipLevel}, rows top first; zeros where nothing was written. */
    public synchronized ByteBuffer pixels(int mipLevel) {
        byte[] level = levels[mipLevel];
        return ByteBuffer.wrap(level == null
                ? new byte[getWidth(mipLevel) * getHeight(mipLevel) * format.pixelSize()] : level.clone());
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public synchronized void close() {
        closed = true;
    }
}
