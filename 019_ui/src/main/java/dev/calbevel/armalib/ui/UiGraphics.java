package dev.calbevel.armalib.ui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * Everything ArmaLib paints goes through this thin wrapper around a
 * {@link GuiGraphics}, so changing how it is drawn changes it everywhere.
 *
 * <p>None of these methods return a builder: one call draws one thing.
 */
public final class UiGraphics {

    /** Which colours have already been warned about, so a bad literal warns once, not per frame. */
    private static final Set<Integer> WARNED = ConcurrentHashMap.newKeySet();

    private int tint = 0xFFFFFFFF;

    private final GuiGraphics g;

    private UiGraphics(GuiGraphics g) {
        this.g = g;
    }

    /** Wraps a vanilla graphics context. */
    public static UiGraphics of(GuiGraphics g) {
        return new UiGraphics(g);
    }

    /** The wrapped context, for the few calls this class does not cover. */
    public GuiGraphics raw() {
        return g;
    }

    /**
     * Warns once per colour when a text colour has no alpha byte, with a stack
     * trace pointing at the caller. It warns rather than throws: the colour is
     * still passed on unchanged.
     */
    private static int checked(int argb) {
        // Any colour below 0x01000000 counts, including 0. WARNED.add is true only the first time,
        // so each colour logs once, even across threads.
        if (argb >>> 24 == 0 && WARNED.add(argb)) {
            ArmaUi.LOGGER.warn(
                    "Text drawn in 0x{} has no alpha byte, and from Minecraft 1.21.6 draws as nothing; "
                            + "write 0xFF{}",
                    String.format("%06X", argb), String.format("%06X", argb & 0xFFFFFF),
                    new IllegalArgumentException("here"));
        }
        return argb;
    }

    // ---- text ------------------------------------------------------------------------

    /** Draws a string without a shadow, in the caller's colour. */
    public void text(Font font, String text, int x, int y, int color) {
        g.m_280056_(font, text, x, y, checked(color), false);
    }

    /** Draws a component without a shadow. */
    public void text(Font font, Component text, int x, int y, int color) {
        g.m_280614_(font, text, x, y, checked(color), false);
    }

    /** Draws a formatted sequence without a shadow. */
    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        g.m_280649_(font, text, x, y, checked(color), false);
    }

    /** Draws a component centred on {@code centreX}, without a shadow. */
    public void textCentred(Font font, Component text, int centreX, int y, int color) {
        // Half the text width rounds down, so an odd width sits half a unit to the left.
        g.m_280614_(font, text, centreX - font.m_92852_(text) / 2, y, checked(color), false);
    }

    // ---- delegation -------------------------------------------------------------------

    /** Draws any {@link Renderable} through its own {@code render}. */
    public void render(Renderable renderable, int mouseX, int mouseY, float partialTick) {
        renderable.m_88315_(g, mouseX, mouseY, partialTick);
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        // Fills do not go through the alpha check that text uses.
        g.m_280509_(x0, y0, x1, y1, color);
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        g.m_280588_(x0, y0, x1, y1);
    }

    public void disableScissor() {
        g.m_280618_();
    }

    /**
     * Blits the {@code sourceW}×{@code sourceH} region at
     * {@code sourceU,sourceV} of a {@code textureW}×{@code textureH} texture
     * into a {@code w}×{@code h} rectangle.
     */
    public void blit(ResourceLocation id, int x, int y, int w, int h,
            float sourceU, float sourceV, int sourceW, int sourceH, int textureW, int textureH) {
        g.m_280411_(id, x, y, w, h, sourceU, sourceV, sourceW, sourceH, textureW, textureH);
    }

    // ---- overlays ---------------------------------------------------------------------

    /**
     * Brackets a tooltip, dropdown or context menu — anything that paints over
     * widgets already drawn — pushing it 400 forward so it lands on top of them.
     */
    public void beginOverlay() {
        // The push happens before the translate, so endOverlay's pop undoes the shift; begin and
        // end must pair.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0f, 0f, 400f);
    }

    public void endOverlay() {
        g.m_280168_().m_85849_();
    }

    /** Saves the current pose; pair with {@link #popPose}. */
    public void pushPose() {
        g.m_280168_().m_85836_();
    }

    public void popPose() {
        g.m_280168_().m_85849_();
    }

    /** Scales whatever is drawn until the matching {@link #popPose}. */
    public void scale(float x, float y) {
        // Z scale stays at 1, so depth is unchanged.
        g.m_280168_().m_85841_(x, y, 1f);
    }

    /** Shifts whatever is drawn until the matching {@link #popPose}. */
    public void translate(double x, double y, double z) {
        g.m_280168_().m_85837_(x, y, z);
    }

    /**
     * Enables blending and multiplies the shader colour by {@code argb} until
     * {@link #resetTint}.
     */
    public void tint(int argb) {
        // The shader colour is global render state and applies to every later draw until
        // resetTint. For example, 0x80FF0000 gives red 1, green 0, blue 0 and alpha about 0.5.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(
                ((argb >> 16) & 0xFF) / 255f,
                ((argb >> 8) & 0xFF) / 255f,
                (argb & 0xFF) / 255f,
                (argb >>> 24) / 255f);
    }

    public void resetTint() {
        // White at full alpha multiplies by one, so later draws are unchanged.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * Registers a dynamic texture under an id generated from {@code prefix};
     * {@code smooth} turns on linear filtering.
     */
    public static ResourceLocation registerTexture(String prefix, NativeImage image, boolean smooth) {
        DynamicTexture texture = new DynamicTexture(image);
        if (smooth) {
            texture.m_117960_(true, false);
        }
        // The returned id is generated from the prefix. Keep it, because releaseTexture needs it.
        return Minecraft.m_91087_().m_91097_().m_118490_(prefix, texture);
    }

    public static void releaseTexture(ResourceLocation id) {
        Minecraft.m_91087_().m_91097_().m_118513_(id);
    }

    /**
     * The factor the GUI scale multiplies pixels by; {@code 3.0} means each
     * GUI unit is three screen pixels.
     */
    public static double guiScale() {
        // At 2.0, a widget 10 GUI units wide spans 20 screen pixels.
        return Minecraft.m_91087_().m_91268_().m_85449_();
    }

}
