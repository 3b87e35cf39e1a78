// Stand-in for Blaze3D's NativeImage: an image's pixels in memory, each an int in ABGR order; reads PNG.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    public enum Format {
        RGBA
    }

    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * zeroed is ignored and pixels start at zero; Blaze3D's NativeImage leaves them uninitialised
     * when it is false.
     */
    public NativeImage(Format format, int width, int height, boolean zeroed) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Decodes a PNG. */
    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage decoded = ImageIO.read(in);
        if (decoded == null) throw new IOException("not a PNG");
        NativeImage image = new NativeImage(Format.RGBA, decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = decoded.getRGB(x, y);
                image.pixels[y * image.width + x] = (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
            }
        }
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Unlike Blaze3D's NativeImage, x and y are not checked against the image size.
     */
    public int getPixelRGBA(int x, int y) {
        return pixels()[y * width + x];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels()[y * width + x] = abgr;
    }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        return pixels;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
