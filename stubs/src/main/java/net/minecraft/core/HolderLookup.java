// Stand-in for Minecraft's HolderLookup: registry lookups handed to codecs and save code.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
