// Stand-in for Minecraft's FormattedCharSequence: a run of styled text, here kept as its plain characters.
package net.minecraft.util;

public interface FormattedCharSequence {
    /** The characters, in order. */
    String text();

    /** The parts one after another. */
    static FormattedCharSequence composite(FormattedCharSequence... parts) {
        StringBuilder text = new StringBuilder();
        for (FormattedCharSequence part : parts) text.append(part.text());
        String joined = text.toString();
        return () -> joined;
    }
}
