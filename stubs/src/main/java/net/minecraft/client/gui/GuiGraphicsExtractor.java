// Stand-in for Minecraft's GuiGraphicsExtractor: collects a frame's GUI drawing; drawing does nothing in the host; the pose stack and the text drawn are kept.
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    /** Host side: the text drawn in this frame, in order. */
    private final java.util.List<String> texts = new java.util.ArrayList<>();

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        texts.add(text);
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        texts.add(text.getString());
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        texts.add(text.text());
    }

    /** Host side: the text drawn in this frame, in order. */
    public java.util.List<String> texts() {
        return java.util.List.copyOf(texts);
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
    }

    public void setTooltipForNextFrame(Font font, java.util.List<FormattedCharSequence> lines, int x, int y) {
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
    }

    public void disableScissor() {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight, int argb) {
    }

    /** Starts a layer drawn above everything before it. */
    public void nextStratum() {
    }
}
