// Stand-in for Minecraft's GraphicsStatus: the graphics mode; FABULOUS is the improved-transparency one.
package net.minecraft.client;

public enum GraphicsStatus {
    FAST,
    FANCY,
    FABULOUS
}
