// Stand-in for Minecraft's Style: click and hover actions of chat text (colours are not drawn).
package net.minecraft.network.chat;

public record Style(ClickEvent clickEvent, HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, null);

    public Style withClickEvent(ClickEvent event) {
        return new Style(event, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent event) {
        return new Style(clickEvent, event);
    }

    public Style withColor(net.minecraft.ChatFormatting format) {
        return this;
    }

    public Style withColor(int rgb) {
        return this;
    }

    public Style withUnderlined(Boolean underlined) {
        return this;
    }

    public Style withBold(Boolean bold) {
        return this;
    }

    public Style withItalic(Boolean italic) {
        return this;
    }

    /** The host draws every text in one font, so the font is not kept. */
    public Style withFont(FontDescription font) {
        return this;
    }
}
