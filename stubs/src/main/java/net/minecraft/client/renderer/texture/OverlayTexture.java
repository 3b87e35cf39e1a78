// Stand-in for Minecraft's OverlayTexture: packed overlay coordinates (U in the low half, V in the high half).
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** U 0 and V 10: no tint. */
    public static final int NO_OVERLAY = pack(0, 10);

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
