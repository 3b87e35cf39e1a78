// Stand-in for Minecraft's FontDescription: which font a style names.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    /** A font loaded from resources under {@code id}. */
    record Resource(Identifier id) implements FontDescription {
    }
}
