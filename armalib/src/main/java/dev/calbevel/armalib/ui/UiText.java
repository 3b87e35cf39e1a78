package dev.calbevel.armalib.ui;

import dev.calbevel.armalib.core.ui.Theme;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Label helpers shared by the kit's widgets and {@link UiScreen}.
 */
public final class UiText {

    private UiText() {
    }

    /**
     * {@code value} clipped to {@code maxWidth}, with a trailing ellipsis when
     * it had to be shortened. Text that fits comes back untouched, and a
     * budget too small for even the marker yields the marker alone.
     */
    public static String ellipsize(Font font, String value, int maxWidth, Style style) {
        // Null and empty values are returned as they are.
        if (value == null || value.isEmpty()) return value;
        if (font.width(Component.literal(value).withStyle(style)) <= maxWidth) return value;
        String marker = "...";
        // The marker is measured in the same style as the text, and room is floored at 0.
        int room = Math.max(0, maxWidth - font.width(Component.literal(marker).withStyle(style)));
        // The prefix is clipped to room using the same style, so prefix plus marker fits maxWidth
        // whenever the marker itself fits.
        return font.getSplitter().plainHeadByWidth(value, room, style) + marker;
    }

    public static String ellipsize(Font font, String value, int maxWidth) {
        return ellipsize(font, value, maxWidth, Style.EMPTY);
    }

    /** Section heading: warm label, hairline from after it to {@code right}. */
    public static void heading(UiGraphics g, Font font, Theme theme, Component label, int x, int y, int right) {
        g.text(font, label, x, y, theme.warm());
        // The hairline starts 8 px after the label and is 1 px tall at y + 4. It is skipped when
        // the label already reaches right.
        int lineX = x + font.width(label) + 8;
        if (lineX < right) g.fill(lineX, y + 4, right, y + 5, theme.border());
    }

    /** Wrapped read-only text block. Returns the height used. */
    public static int paragraph(UiGraphics g, Font font, Component text, int x, int y, int maxWidth, int maxLines, int argb) {
        int drawn = 0;
        for (FormattedCharSequence line : font.split(text, maxWidth)) {
            // A maxLines of 0 draws nothing, and a negative value never matches drawn, so every
            // line is drawn.
            if (drawn == maxLines) break;
            g.text(font, line, x, y + drawn * 10, argb);
            drawn++;
        }
        // Each line takes 10 px, so three lines report a height of 30.
        return drawn * 10;
    }
}
