// Stand-in for Minecraft's Lighting: the two light directions the level's lit shaders read.
package com.mojang.blaze3d.platform;

public class Lighting {
    /** Two vec3 directions, each in a 16-byte std140 slot. */
    public static final int UBO_SIZE = 32;
}
