package dev.calbevel.armalib.ui;

import dev.calbevel.armalib.core.ui.TextMarquee;

import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * Per-slot marquee for {@link UiDraw}/{@link UiGraphics} immediate-mode.
 *
 * <p>Text too wide for its column scrolls, with the offset taken from
 * {@link TextMarquee}. The clock is {@link Util#getMillis()}, wall time rather
 * than frame time.
 *
 * <p>Owns no textures, so {@link #draw} takes the {@code (x, y)} the caller
 * already computed and clips to the given width with a scissor.
 *
 * <p>State is just the slot currently being tracked and when it started.
 */
public final class ScrollingText {
    private Object shown;
    private long since;

    /** Forget the tracked slot, so the next {@link #draw} starts fresh. */
    public void reset() {
        shown = null;
    }

    /**
     * Draw {@code text} at {@code (x, y)} in {@code argb}, no wider than
     * {@code width}, scrolling at {@code y} when it does not fit.
     *
     * <p>{@code key} identifies the slot this text belongs to -- it is compared
     * with {@link Object#equals}, so a plain {@link String} is fine. When it
     * changes, the scroll restarts from the start, which is what makes this
     * safe to call every frame for different targets from one instance.
     */
    public void draw(UiGraphics g, Font font, Object key, Component text, int x, int y, int width, int argb) {
        long now = Util.getMillis();
        // A new key restarts the scroll clock, so a different slot always starts unscrolled.
        if (!Objects.equals(key, shown)) {
            shown = key;
            since = now;
        }
        // This is how far the text overruns its column. For example, 130 px of text in a 100 px
        // column gives 30 px to scroll.
        int overflow = font.width(text) - width;
        if (overflow <= 0) {
            g.text(font, text, x, y, argb);
            return;
        }
        // The elapsed time is in seconds of wall time, so the scroll speed does not depend on
        // frame rate.
        int offset = TextMarquee.offset(overflow, (now - since) / 1000.0);
        // One pixel of slack above and below keeps glyphs that touch the line edges from being
        // cut.
        g.enableScissor(x, y - 1, x + width, y + font.lineHeight + 1);
        g.text(font, text, x - offset, y, argb);
        g.disableScissor();
    }
}
