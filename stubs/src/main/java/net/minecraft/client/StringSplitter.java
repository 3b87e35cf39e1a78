// Stand-in for Minecraft's StringSplitter: cuts text to a width, measured by the font stand-in.
package net.minecraft.client;

import java.util.function.ToIntFunction;

import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final ToIntFunction<String> width;

    public StringSplitter(ToIntFunction<String> width) {
        this.width = width;
    }

    /** The longest start of {@code text} no wider than {@code maxWidth}. */
    public String plainHeadByWidth(String text, int maxWidth, Style style) {
        int end = 0;
        while (end < text.length() && width.applyAsInt(text.substring(0, end + 1)) <= maxWidth) end++;
        return text.substring(0, end);
    }
}
