package dev.calbevel.armalib.ui;

import com.mojang.blaze3d.platform.NativeImage;

import dev.calbevel.armalib.core.ui.Artwork;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * The rasteriser for <strong>resolution-independent</strong> surface pixels:
 * rounded rectangles, circles and coverage-antialiased icons.
 *
 * <p>Every public call names a size in <em>GUI units</em> and converts it to
 * screen pixels through {@link UiGraphics#guiScale()}, then draws with the GUI
 * scale undone, so each mask is drawn one texel per screen pixel.
 *
 * <p>Masks are cached by pixel size, up to {@link #MAX_MASKS} of them.
 */
public final class UiDraw {

    /**
     * size is the side of the square texture in pixels; blitMask passes it as both texture width
     * and height.
     */
    private record Mask(Identifier id, int size) {}

    private static final int MAX_MASKS = 96;

    /**
     * Recency-ordered, so when the cache is full the least recently used mask
     * is the one released.
     */
    private static final Map<String, Mask> MASKS = new LinkedHashMap<>(32, 0.75F, true);

    private UiDraw() {}

    /**
     * A length in GUI units, in screen pixels. Rounded rather than truncated.
     */
    public static int px(double guiUnits) {
        // Math.round rounds halves up, so at scale 3 a length of 2.5 GUI units is 7.5 pixels and
        // becomes 8.
        return (int) Math.round(guiUnits * UiGraphics.guiScale());
    }

    // ---- rectangles ---------------------------------------------------------------

    /**
     * A rectangle with every corner rounded to {@code radiusDp}. The radius is
     * clamped to half the shortest side.
     */
    public static void roundRect(UiGraphics graphics, double guiX, double guiY, double guiW, double guiH,
            double radiusDp, int color) {
        // Each edge is converted on its own, not the width, so shapes sharing a GUI edge meet on
        // the same pixel column. At scale 3, x 1.5 and width 1.5 give edges 5 and 9, four pixels,
        // where rounding the width alone would give five.
        int x0 = px(guiX);
        int y0 = px(guiY);
        int x1 = px(guiX + guiW);
        int y1 = px(guiY + guiH);
        // The radius is at most half the shorter pixel side and never negative, so corner quarters
        // never overlap. A 20×6 pixel rectangle asking for 5 gets 3, and an inverted one gets 0.
        int radius = Math.max(0, Math.min(px(radiusDp), Math.min((x1 - x0) / 2, (y1 - y0) / 2)));
        inScreenPixels(graphics, () -> {
            // A zero radius would ask disc for an empty texture, so a plain fill is drawn instead.
            if (radius <= 0) {
                graphics.fill(x0, y0, x1, y1, color);
                return;
            }
            // The centre column and the two side strips do not overlap, so a translucent colour is
            // blended once everywhere.
            graphics.fill(x0 + radius, y0, x1 - radius, y1, color);
            graphics.fill(x0, y0 + radius, x0 + radius, y1 - radius, color);
            graphics.fill(x1 - radius, y0 + radius, x1, y1 - radius, color);
            // One disc of twice the radius supplies all four corners, and each blit takes the
            // quadrant at u and v of 0 or radius.
            Mask disc = disc(radius * 2);
            // Fills take the colour directly, but the mask texture is white, so the corners get
            // their colour from the tint.
            tinted(graphics, color, () -> {
                blitMask(graphics, disc, x0, y0, radius, radius, 0, 0);
                blitMask(graphics, disc, x1 - radius, y0, radius, radius, radius, 0);
                blitMask(graphics, disc, x0, y1 - radius, radius, radius, 0, radius);
                blitMask(graphics, disc, x1 - radius, y1 - radius, radius, radius, radius, radius);
            });
        });
    }

    /**
     * A rectangle whose <em>top</em> corners are rounded and whose bottom is
     * square.
     */
    public static void roundTop(UiGraphics graphics, double guiX, double guiY, double guiW, double guiH,
            double radiusDp, int color) {
        // Capping the rounded part at twice the radius keeps its lower corners inside the band
        // that the following fill covers from guiY + radius down, so the bottom ends square.
        roundRect(graphics, guiX, guiY, guiW, Math.min(guiH, radiusDp * 2), radiusDp, color);
        inScreenPixels(graphics, () -> graphics.fill(
                px(guiX), px(guiY + radiusDp), px(guiX + guiW), px(guiY + guiH), color));
    }

    // ---- discs and icons -----------------------------------------------------------

    /** A round disc centred on a point. */
    public static void circle(UiGraphics graphics, double centreX, double centreY, double radiusDp, int color) {
        // At least one pixel, so disc never gets a zero size. Halving an odd diameter rounds down:
        // 7 pixels centred on 10 cover 7 to 13.
        int diameter = Math.max(1, px(radiusDp * 2));
        int x0 = px(centreX) - diameter / 2;
        int y0 = px(centreY) - diameter / 2;
        Mask disc = disc(diameter);
        inScreenPixels(graphics, () -> tinted(graphics, color,
                () -> blitMask(graphics, disc, x0, y0, diameter, diameter, 0, 0)));
    }

    /** A vector glyph, drawn in {@code color} at {@code sizeDp} GUI units square. */
    public static void icon(UiGraphics graphics, UiIcon symbol, double guiX, double guiY, double sizeDp, int color) {
        int size = Math.max(1, px(sizeDp));
        int x0 = px(guiX);
        int y0 = px(guiY);
        // Each pixel size is rasterised on its own rather than scaled. trim runs after the insert,
        // and the new entry is the most recent, so it is not the one released.
        Mask mask = MASKS.computeIfAbsent("icon/" + symbol.name() + "/" + size,
                key -> upload(size, symbol.rasterise(size)));
        trim();
        inScreenPixels(graphics, () -> tinted(graphics, color,
                () -> blitMask(graphics, mask, x0, y0, size, size, 0, 0)));
    }

    /** {@link #icon}, centred on a point. */
    public static void iconCentred(UiGraphics graphics, UiIcon symbol, double centreX, double centreY,
            double sizeDp, int color) {
        icon(graphics, symbol, centreX - sizeDp / 2.0, centreY - sizeDp / 2.0, sizeDp, color);
    }

    // ---- corner rounding -----------------------------------------------------------

    /**
     * Repaints the four corners of a rectangle in {@code behindColor}, outside
     * the rounded radius, so square content looks rounded.
     */
    public static void roundCorners(UiGraphics graphics, double guiX, double guiY, double guiW, double guiH,
            double radiusDp, int behindColor) {
        int x0 = px(guiX);
        int y0 = px(guiY);
        int x1 = px(guiX + guiW);
        int y1 = px(guiY + guiH);
        // This is not clamped at zero; a zero or negative radius returns before any mask is built.
        int radius = Math.min(px(radiusDp), Math.min((x1 - x0) / 2, (y1 - y0) / 2));
        if (radius <= 0) {
            return;
        }
        // This key is separate from the disc key because the coverage here is inverted.
        Mask outside = MASKS.computeIfAbsent("outside/" + (radius * 2), key -> {
            int diameter = radius * 2;
            int[] coverage = discCoverage(diameter);
            // Invert the disc: draw the region that is NOT inside the corner.
            for (int i = 0; i < coverage.length; i++) {
                // A texel fully inside the disc becomes 0, and one fully outside becomes 255.
                coverage[i] = 255 - coverage[i];
            }
            return upload(diameter, coverage);
        });
        trim();
        inScreenPixels(graphics, () -> tinted(graphics, behindColor, () -> {
            blitMask(graphics, outside, x0, y0, radius, radius, 0, 0);
            blitMask(graphics, outside, x1 - radius, y0, radius, radius, radius, 0);
            blitMask(graphics, outside, x0, y1 - radius, radius, radius, 0, radius);
            blitMask(graphics, outside, x1 - radius, y1 - radius, radius, radius, radius, radius);
        }));
    }

    // ---- artwork -------------------------------------------------------------------

    /**
     * Draws a cached texture aspect-fit into a box, with rounded corners.
     * Returns the box actually drawn, or null if nothing is cached yet.
     */
    public static Artwork.Box artwork(UiGraphics graphics, String sourceUrl,
            double guiX, double guiY, double guiW, double guiH, double radiusDp, int behindColor) {
        ArtworkCache.Art art = ArtworkCache.get(sourceUrl);
        if (art == null) {
            return null;
        }
        Artwork.Bounds content = art.content();
        Artwork.Box box = Artwork.fit(content.width(), content.height(), guiX, guiY, guiW, guiH);
        // The box edges are converted one by one, the same way roundCorners converts them, so the
        // repainted corners line up with the image.
        int dstX = px(box.x());
        int dstY = px(box.y());
        int dstW = px(box.x() + box.width()) - dstX;
        int dstH = px(box.y() + box.height()) - dstY;
        inScreenPixels(graphics, () -> {
            graphics.resetTint();
            graphics.blit(art.id(), dstX, dstY, dstW, dstH,
                    content.x(), content.y(), content.width(), content.height(), art.width(), art.height());
        });
        // This runs after the image so the corners paint over it. It does its own screen-pixel
        // conversion, so it sits outside the block above.
        roundCorners(graphics, box.x(), box.y(), box.width(), box.height(), radiusDp, behindColor);
        return box;
    }

    /** Forgets every cached mask and frees its texture. */
    public static void clear() {
        MASKS.values().forEach(mask -> UiGraphics.releaseTexture(mask.id()));
        MASKS.clear();
    }

    /** How many masks are resident. */
    public static int cachedMasks() {
        return MASKS.size();
    }

    // ---- internals -----------------------------------------------------------------

    private static Mask disc(int diameter) {
        Mask cached = MASKS.computeIfAbsent("disc/" + diameter, key -> upload(diameter, discCoverage(diameter)));
        trim();
        return cached;
    }

    /** 4×4 supersampled coverage of a disc filling a {@code diameter} square. */
    private static int[] discCoverage(int diameter) {
        int[] coverage = new int[diameter * diameter];
        double radius = diameter / 2.0;
        final int samples = 4;
        for (int py = 0; py < diameter; py++) {
            for (int px = 0; px < diameter; px++) {
                int hits = 0;
                for (int sy = 0; sy < samples; sy++) {
                    // Samples sit at sub-cell centres, at offsets 0.125, 0.375, 0.625 and 0.875
                    // within the pixel.
                    double dy = py + (sy + 0.5) / samples - radius;
                    for (int sx = 0; sx < samples; sx++) {
                        double dx = px + (sx + 0.5) / samples - radius;
                        if (dx * dx + dy * dy <= radius * radius) {
                            hits++;
                        }
                    }
                }
                // Adding half the divisor rounds to nearest: 8 of 16 hits gives (2040 + 8) / 16 =
                // 128, and 16 hits gives 255.
                coverage[py * diameter + px] = (hits * 255 + samples * samples / 2) / (samples * samples);
            }
        }
        return coverage;
    }

    /** Bakes an alpha mask into a white texture; colour arrives per draw via the tint. */
    private static Mask upload(int size, int[] alpha) {
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, size, size, true);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Only the top byte varies and the low 24 bits are all set, so channel order
                // inside the pixel does not matter. Alpha above 255 would lose its high bits.
                image.setPixelRGBA(x, y, (alpha[y * size + x] << 24) | 0xFFFFFF);
            }
        }
        // Linear filtering stays off because masks are drawn one texel per screen pixel.
        return new Mask(UiGraphics.registerTexture("armalib_ui_mask", image, false), size);
    }

    private static void trim() {
        while (MASKS.size() > MAX_MASKS) {
            // With access ordering, the first entry is the one least recently read or inserted.
            Iterator<Map.Entry<String, Mask>> oldest = MASKS.entrySet().iterator();
            Mask victim = oldest.next().getValue();
            oldest.remove();
            UiGraphics.releaseTexture(victim.id());
        }
    }

    /**
     * Undoes the GUI scale for the contents of one call, so they are drawn in
     * screen pixels.
     */
    private static void inScreenPixels(UiGraphics graphics, Runnable draw) {
        graphics.pushPose();
        // At scale 3 this is about 0.333, so coordinates given inside the block are screen pixels.
        float inverse = (float) (1.0 / UiGraphics.guiScale());
        graphics.scale(inverse, inverse);
        try {
            // The pose is popped in finally, so a throwing draw still leaves the pose stack
            // balanced.
            draw.run();
        } finally {
            graphics.popPose();
        }
    }

    private static void tinted(UiGraphics graphics, int argb, Runnable draw) {
        // The shader colour is global render state. Resetting it in finally keeps it from tinting
        // later draws.
        graphics.tint(argb);
        try {
            draw.run();
        } finally {
            graphics.resetTint();
        }
    }

    private static void blitMask(UiGraphics graphics, Mask mask, int x, int y, int w, int h, int u, int v) {
        graphics.blit(mask.id(), x, y, w, h, u, v, w, h, mask.size(), mask.size());
    }
}
