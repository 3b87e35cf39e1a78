package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

/**
 * Driver geometry inside a baffle. A woofer supplies only its hole in the cabinet here; a
 * tweeter is built of bands revolved about its own axis: trim flange and faceplate, waveguide,
 * and dome.
 */
final class DriverRenderer {

    private DriverRenderer() {}

    enum Kind { WOOFER, TWEETER }

    /** One driver on a baffle: its kind, its centre (x, y) in baffle units and its size. */
    record Driver(Kind kind, float x, float y, float size) {
        CabinetRenderer.Hole hole() {
            // A woofer's hole takes half its size and uses the opening from WooferRenderer. A
            // tweeter's hole uses its size whole, which is the outer radius revolve gives the trim
            // at scale 1.0.
            return kind == Kind.WOOFER
                    ? new CabinetRenderer.Hole(x, y, size / 2,
                            WooferRenderer.openingHalfUnits(size), true)
                    : new CabinetRenderer.Hole(x, y, size, size * 0.62f, false);
        }
    }

    /**
     * Depths are added to baffleZ; negative depths stand proud of the baffle, as the trim does at
     * -PLATE_PROUD.
     */
    private static final float PLATE_PROUD = 0.16f;
    private static final int TRIM_WALL_RGB = 0x232427;    // flange plastic
    private static final int FACEPLATE_RGB = 0x2A2C2F;    // faceplate
    private static final int WAVEGUIDE_OUTER_RGB = 0x36393D; // waveguide mouth
    private static final int WAVEGUIDE_INNER_RGB = 0x202225; // waveguide throat
    private static final int DOME_RING_RGB = 0x0E0F10;    // surround around the dome
    private static final int DOME_EDGE_RGB = 0xB9BDC3;    // the dome's lip
    private static final int DOME_CROWN_RGB = 0xE4E7EB;   // the dome's crown

    static void tweeter(final Driver d, final float baffleZ,
                        final PoseStack.Pose pose, final VertexConsumer c,
                        final int light, final int overlay) {
        // The depth of the dome ring grows with size, e.g. 0.10 for a size of 1.
        final float domeBase = 0.12f * d.size() - 0.02f;
        // Trim flange and faceplate, standing proud of the baffle.
        revolve(pose, c, d, baffleZ,
                new float[]{1.0f, 1.0f, 0.66f},
                new float[]{0.0f, -PLATE_PROUD, -PLATE_PROUD},
                new int[]{TRIM_WALL_RGB, FACEPLATE_RGB}, light, overlay);
        // Waveguide down to the ring around the dome.
        revolve(pose, c, d, baffleZ,
                new float[]{0.66f, 0.50f, 0.46f, 0.40f},
                new float[]{-PLATE_PROUD, domeBase - 0.02f, domeBase, domeBase},
                new int[]{WAVEGUIDE_OUTER_RGB, WAVEGUIDE_INNER_RGB, DOME_RING_RGB},
                light, overlay);
        // Dome: lip, then crown up to the centre.
        revolve(pose, c, d, baffleZ,
                new float[]{0.40f, 0.33f, 0.22f, 0.00f},
                new float[]{domeBase, domeBase - 0.06f * d.size(), domeBase - 0.11f * d.size(),
                        domeBase - 0.13f * d.size()},
                new int[]{DOME_EDGE_RGB, DOME_CROWN_RGB, DOME_CROWN_RGB}, light, overlay);
    }

    /**
     * Bands revolved about the driver's axis: one quad per segment per band, lit with the band's
     * silhouette normal swept round the axis.
     */
    private static void revolve(
            final PoseStack.Pose pose,
            final VertexConsumer c,
            final Driver d,
            final float baffleZ,
            final float[] radiusScale,
            final float[] depth,
            final int[] bandRgb,
            final int light,
            final int overlay
    ) {
        // Every band uses the same segment angles, so adjacent bands share their edges.
        final int segments = 28;
        final float r = d.size();
        // radiusScale and depth give the band edges, so bandRgb needs one entry fewer: one per
        // band.
        for (int band = 0; band < radiusScale.length - 1; band++) {
            final float r0 = radiusScale[band] * r, r1 = radiusScale[band + 1] * r;
            final float z0 = depth[band], z1 = depth[band + 1];
            // Normal of the band's silhouette, swept round the axis with each face.
            final float dr = r1 - r0, dz = z1 - z0;
            final float len = Mth.sqrt(dr * dr + dz * dz);
            // The normal is (dr, dz) turned a quarter. A flat band running inward (dr < 0, dz = 0)
            // gets nz = -1, and a zero-length band falls back to (0, -1).
            final float nr = len > 0 ? -dz / len : 0, nz = len > 0 ? dr / len : -1;
            for (int i = 0; i < segments; i++) {
                final float a0 = (float) (2 * Math.PI * i / segments);
                final float a1 = (float) (2 * Math.PI * (i + 1) / segments);
                final float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
                final float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
                // Each quad is lit with the normal at its middle angle, so it shades flat.
                final float ca = Mth.cos((a0 + a1) * 0.5f), sa = Mth.sin((a0 + a1) * 0.5f);
                // Corners go r0 then r1 at angle a0, then r1 then r0 at angle a1.
                Mesh.emitQuad(pose, c,
                        at(d.x() + c0 * r0), at(d.y() + s0 * r0), at(baffleZ + z0),
                        at(d.x() + c0 * r1), at(d.y() + s0 * r1), at(baffleZ + z1),
                        at(d.x() + c1 * r1), at(d.y() + s1 * r1), at(baffleZ + z1),
                        at(d.x() + c1 * r0), at(d.y() + s1 * r0), at(baffleZ + z0),
                        bandRgb[band], 0xFF, ca * nr, sa * nr, nz, light, overlay);
            }
        }
    }

    private static float at(final float blockUnits) {
        return CabinetRenderer.at(blockUnits);
    }
}
