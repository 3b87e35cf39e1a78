package dev.calbevel.armalib.ui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * The kit's wrapper over {@link net.minecraft.client.gui.GuiGraphicsExtractor}, through which widgets
 * and other kit drawing go. Most calls pass straight through; text colours are checked for a
 * missing alpha byte, and blits carry the current tint.
 */
public final class UiGraphics {
    private final GuiGraphicsExtractor g;

    /** Colours already warned about, so a frame-loop of one colour warns once, not sixty times. */
    private static final Set<Integer> WARNED =
            ConcurrentHashMap.newKeySet();

    /**
     * -1 is 0xFFFFFFFF, which leaves blits unchanged. Each of() gives a fresh wrapper, so a tint
     * lasts only as long as its wrapper.
     */
    private int tint = -1;

    private UiGraphics(GuiGraphicsExtractor g) {
        this.g = g;
    }

    /** Wraps the given extractor. */
    public static UiGraphics of(GuiGraphicsExtractor g) {
        return new UiGraphics(g);
    }

    /** The raw extractor, for vanilla calls this class does not carry. */
    public GuiGraphicsExtractor raw() {
        return g;
    }

    /**
     * Warns once per colour, with a stack trace, when a text colour has no alpha byte, since such
     * text draws as nothing from Minecraft 1.21.6. Returns the colour unchanged.
     */
    private static int checked(int argb) {
        // Only a zero alpha byte triggers this. WARNED.add returns false for a colour seen before,
        // so each colour warns once. The set only ever grows.
        if ((argb >>> 24) == 0 && WARNED.add(argb)) {
            // For 0x336699 this logs "0x336699" and suggests "0xFF336699". With alpha zero, %06X
            // of argb already fits six digits.
            ArmaUi.LOGGER.warn("Text drawn in 0x{} has no alpha byte, and from Minecraft 1.21.6 draws as"
                            + " nothing; write 0xFF{}", String.format("%06X", argb), String.format("%06X", argb & 0xFFFFFF),
                    new IllegalArgumentException("here"));
        }
        return argb;
    }

    public void text(Font font, String text, int x, int y, int argb) {
        g.text(font, text, x, y, checked(argb), false);
    }

    public void text(Font font, Component text, int x, int y, int argb) {
        g.text(font, text, x, y, checked(argb), false);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb) {
        g.text(font, text, x, y, checked(argb), false);
    }

    /** Draws {@code text} centred on {@code centreX}, saving every caller the width arithmetic. */
    public void textCentred(Font font, Component text, int centreX, int y, int argb) {
        // Integer division centres a width of 31 at centreX - 15.
        g.text(font, text, centreX - font.width(text) / 2, y, checked(argb), false);
    }

    /** Renders a child {@code Renderable} into the wrapped extractor. */
    public void render(Renderable widget, int mouseX, int mouseY, float a) {
        widget.extractRenderState(g, mouseX, mouseY, a);
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        g.fill(x0, y0, x1, y1, argb);
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        g.enableScissor(x0, y0, x1, y1);
    }

    public void disableScissor() {
        g.disableScissor();
    }

    /** Draws a texture sub-region ({@link RenderPipelines#GUI_TEXTURED}), multiplied by the tint. */
    public void blit(Identifier texture, int x, int y, int width, int height, float u, float v,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, width, height,
                regionWidth, regionHeight, textureWidth, textureHeight, tint);
    }

    /**
     * Draws what follows above whatever has already been drawn, by opening a new stratum.
     * Pair with {@link #endOverlay()}.
     */
    public void beginOverlay() {
        // Only drawing after this call lands above; anything drawn earlier in the same frame stays
        // beneath.
        g.nextStratum();
    }

    /** Ends the span opened by {@link #beginOverlay()}; there is nothing to undo. */
    public void endOverlay() {
    }

    /** Saves the whole 2D pose, so a view can be drawn panned and zoomed and restored exactly. */
    public void pushPose() {
        // Each push must be matched by popPose, or later drawing inherits the pan and zoom.
        g.pose().pushMatrix();
    }

    public void popPose() {
        g.pose().popMatrix();
    }

    /** Scales everything drawn after, about the current origin; used to zoom a view's contents. */
    public void scale(float x, float y) {
        g.pose().scale(x, y);
    }

    /** Moves everything drawn after; the z is ignored, there is no depth in the GUI pass. */
    public void translate(double x, double y, double z) {
        // The z argument is dropped.
        g.pose().translate((float) x, (float) y);
    }

    /** Multiplies following blits by the given {@code ARGB} colour. */
    public void tint(int argb) {
        this.tint = argb;
    }

    public void resetTint() {
        this.tint = -1;
    }

    /**
     * Registers {@code image} as a dynamic texture and returns its id. With {@code smooth} the
     * texture samples with linear filtering.
     */
    public static Identifier registerTexture(String prefix, NativeImage image, boolean smooth) {
        // The counter keeps each registered id distinct.
        Identifier id = Identifier.withDefaultNamespace("dynamic/" + prefix + "_" + NEXT_TEXTURE.incrementAndGet());
        // Without smooth the DynamicTexture keeps its own default sampler.
        DynamicTexture texture = smooth
                ? new DynamicTexture(id::toString, image) {
                    {
                        // The initializer runs after the DynamicTexture constructor, replacing its
                        // sampler with a repeating linear one.
                        this.sampler = RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR);
                    }
                }
                : new DynamicTexture(id::toString, image);
        Minecraft.getInstance().getTextureManager().register(id, texture);
        return id;
    }

    /** Suffix source for {@link #registerTexture} ids. */
    private static final AtomicInteger NEXT_TEXTURE =
            new AtomicInteger();

    /** Releases a registration made by {@link #registerTexture}. */
    public static void releaseTexture(Identifier id) {
        // This frees only what is registered under {@code id}. Callers must not draw with the id
        // afterwards.
        Minecraft.getInstance().getTextureManager().release(id);
    }

    /** The Minecraft window's GUI scale. */
    public static double guiScale() {
        return Minecraft.getInstance().getWindow().getGuiScale();
    }
}
