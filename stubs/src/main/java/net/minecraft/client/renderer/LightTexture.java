// Stand-in for Minecraft's LightTexture: packed block and sky light values.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 0x00F000F0;

    /** Block light in the low half, sky light in the high half, each 0..15 times 16. */
    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public static int block(int packed) {
        return packed >> 4 & 0xF;
    }

    public static int sky(int packed) {
        return packed >> 20 & 0xF;
    }
}
