package com.callaza.soundstage.client.render;

import net.minecraft.util.Mth;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;

/**
 * The amplifier chassis: the top plate with its tube holes, the tube sockets, the cooling fins,
 * the rear terminal block and the glass envelopes of the tubes.
 *
 * <p>Coordinates are local block units (0–16) unless noted otherwise.</p>
 */
final class AmplifierChassisRenderer {

    private AmplifierChassisRenderer() {
    }

    /** Horizontal (X) center of each of the four tubes. */
    static final float[] TUBE_CENTERS_X = {4f, 7f, 10f, 13f};

    /**
     * Every tube shares this Z center; the holes, sockets, glass and top-fin clearance all derive
     * from it.
     */
    static final float TUBE_CENTER_Z = 8f;

    // Top plate footprint.
    private static final float X0 = 1f, X1 = 15f;
    private static final float TOP = 6f;
    private static final float FRONT = 1f;

    // Rear edge of the chassis body; the terminal block sits on this face.
    private static final float BODY_BACK = 12.5f;

    // Per-tube hole in the top plate: round opening inside a square bound, plus the collar's inner edge.
    private static final float HOLE_RADIUS = 1.45f, HOLE_BOUND = 1.5f, COLLAR_INNER = 1.1f;

    // Floor of each socket well, below the plate.
    private static final float WELL_FLOOR = 5.2f;

    /**
     * Sits just inside COLLAR_INNER (1.05 < 1.1), so the dark base shows inside the collar without
     * crossing its inner wall.
     */
    private static final float BASE_RADIUS = 1.05f;

    // Glass envelope profile of each tube.
    static final float GLASS_BOTTOM = 7f, GLASS_RADIUS = 1.12f;

    /**
     * Profile heights must rise from GLASS_BOTTOM to the closing height in glass(), because V is
     * spread over that whole range.
     */
    private static final float GLASS_BODY_TOP = 11.3f;
    private static final float GLASS_SHOULDER_TOP = 11.9f, GLASS_SHOULDER_RADIUS = 0.72f;
    private static final float GLASS_CROWN = 12.25f, GLASS_INSET = 0.02f;

    // Fins standing on the top plate and across the rear face.
    private static final float TOP_FIN_HEIGHT = 0.7f;
    
    private static final float FIN_THICKNESS = 0.3f;
    /**
     * Pitch minus thickness leaves a 0.55 gap between neighbouring fins.
     */
    private static final float FIN_PITCH = 0.85f;

    /**
     * Back fins run from BODY_BACK out to 14.7.
     */
    private static final float BACK_FIN_DEPTH = 2.2f;

    // Materials.
    private static final int PLATE_RGB = 0x8F969D;
    private static final int FIN_RGB = 0xA9B0B7;
    private static final int TERMINAL_PLATE_RGB = 0x17181A;
    private static final int POST_NUT_RGB = 0xC9A64B;
    private static final int RED_RGB = 0xB3261E;
    private static final int BLACK_RGB = 0x1B1B1D;

    /**
     * Also sizes the SEGMENT_N* arrays, so profile() always uses exactly this many segments.
     */
    private static final int PROFILE_SEGMENTS = 24;

    /**
     * Only the opaque chassis is drawn here; glass() and backlight() are not called and take their
     * own consumer.
     */
    static void render(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        topPlate(pose, consumer, light, overlay);
        for (float x : TUBE_CENTERS_X) {
            socket(pose, consumer, x, light, overlay);
        }
        topFins(pose, consumer, light, overlay);
        backFins(pose, consumer, light, overlay);
        terminals(pose, consumer, light, overlay);
    }

    /** Speaker terminals: a plate on the rear face with two red and two black binding posts. */
    private static void terminals(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        // The plate is 0.2 thick on the rear face and spans x 9..14.7, clear of the back fins,
        // which end at 8.6.
        box(pose, consumer, 9f, 0.6f, BODY_BACK, 14.7f, 5.4f, BODY_BACK + 0.2f, TERMINAL_PLATE_RGB, light, overlay);

        // Red posts on the upper row, black posts on the lower row.
        for (float px : new float[] {10.4f, 13.3f}) {
            post(pose, consumer, px, 4f, RED_RGB, light, overlay);
            post(pose, consumer, px, 2f, BLACK_RGB, light, overlay);
        }
    }

    /**
     * px and py are in block units; the post stands out along +Z from the terminal plate's rear
     * face.
     */
    private static void post(PoseStack.Pose pose, VertexConsumer consumer, float px, float py, int color, int light, int overlay) {
        float x = at(px);
        float y = at(py);
        float rear = BODY_BACK + 0.2f;

        // Hexagonal nut against the plate.
        axialCylinder(pose, consumer, x, y, 0.5f, rear, rear + 0.3f,
                POST_NUT_RGB, 6, true, light, overlay);

        // Coloured shank and cap.
        axialCylinder(pose, consumer, x, y, 0.36f, rear + 0.3f, rear + 1.1f, color, 16, false, light, overlay);
        // The cap (radius 0.46) overhangs the shank (0.36).
        axialCylinder(pose, consumer, x, y, 0.46f, rear + 1.1f, rear + 1.6f, color, 12, false, light, overlay);

        // Cap face and a small dark hole in its center.
        Mesh.emitOffsetDisc(pose, consumer, x, y, 0.02875f, at(rear + 1.6f), color, 1.0f, light, overlay);
        // Disc radii here are already converted: 0.02875 is 0.46/16, the cap radius. The hole sits
        // 0.01 further out so it is not coplanar with the cap face.
        Mesh.emitOffsetDisc(pose, consumer, x, y, 0.01f, at(rear + 1.61f), 0x050506, 1.0f, light, overlay);
    }

    /**
     * A prism along local +Z, optionally capped at the far end. Every other side is drawn
     * slightly darker so the facets stay visible.
     */
    private static void axialCylinder(PoseStack.Pose pose, VertexConsumer consumer, float x, float y,
                                      float radiusUnits, float z0, float z1, int color, int sides, boolean capFar, int light, int overlay) {
        // x and y arrive converted; only the radius is converted here.
        float r = radiusUnits / 16f;
        for (int i = 0; i < sides; i++) {
            float a0 = (float) (2 * Math.PI * i / sides);
            float a1 = (float) (2 * Math.PI * (i + 1) / sides);
            // Each side normal points out through the facet's middle and has no Z component.
            float cm = (a0 + a1) / 2f;
            Mesh.emitQuad(pose, consumer,
                    x + Mth.cos(a0) * r, y + Mth.sin(a0) * r, at(z0),
                    x + Mth.cos(a0) * r, y + Mth.sin(a0) * r, at(z1),
                    x + Mth.cos(a1) * r, y + Mth.sin(a1) * r, at(z1),
                    x + Mth.cos(a1) * r, y + Mth.sin(a1) * r, at(z0),
                    i % 2 == 0 ? color : shade(color), 255, Mth.cos(cm), Mth.sin(cm), 0f, light, overlay);
        }
        // The near end is always left open.
        if (!capFar) {
            return;
        }
        for (int i = 0; i < sides; i++) {
            float a0 = (float) (2 * Math.PI * i / sides);
            float a1 = (float) (2 * Math.PI * (i + 1) / sides);
            // The cap is a fan of degenerate quads whose first and last vertices are both the
            // center, facing +Z.
            Mesh.emitQuad(pose, consumer,
                    x, y, at(z1),
                    x + Mth.cos(a0) * r, y + Mth.sin(a0) * r, at(z1),
                    x + Mth.cos(a1) * r, y + Mth.sin(a1) * r, at(z1),
                    x, y, at(z1),
                    color, 255, 0f, 0f, 1f, light, overlay);
        }
    }

    /**
     * Scales each channel to 4/5 with integer division, e.g. 0xC9 (201) becomes 160. Bits above
     * the low 24, such as alpha, are dropped.
     */
    private static int shade(int rgb) {
        return ((rgb >> 16 & 0xFF) * 4 / 5) << 16 | ((rgb >> 8 & 0xFF) * 4 / 5) << 8 | (rgb & 0xFF) * 4 / 5;
    }

    /**
     * The top plate: solid strips around the row of tubes, and for each tube a flat ring from
     * the round hole out to its square bound.
     */
    private static void topPlate(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        // The hole band runs z 6.5..9.5, exactly TUBE_CENTER_Z ± HOLE_BOUND, so the strips meet
        // the square bounds without gaps.
        float z0 = FRONT + 5.5f;
        float z1 = 9.5f;

        // Strips in front of and behind the holes, and to either side of the row.
        float inner0 = TUBE_CENTERS_X[0] - HOLE_BOUND;
        // inner0 is 2.5 and inner1 is 14.5. Centers 3 apart with HOLE_BOUND 1.5 make the square
        // bounds tile edge to edge; other spacing would leave gaps or overlaps.
        float inner1 = TUBE_CENTERS_X[TUBE_CENTERS_X.length - 1] + HOLE_BOUND;
        horizontal(pose, consumer, X0, FRONT, X1, z0, TOP, PLATE_RGB, light, overlay);
        horizontal(pose, consumer, X0, z1, X1, BODY_BACK, TOP, PLATE_RGB, light, overlay);
        horizontal(pose, consumer, X0, z0, inner0, z1, TOP, PLATE_RGB, light, overlay);
        horizontal(pose, consumer, inner1, z0, X1, z1, TOP, PLATE_RGB, light, overlay);

        // A multiple of 8 puts segment vertices on the square's corners (every 45°), so the ring's
        // outer edge traces the square exactly.
        int segments = 32;
        for (float cx : TUBE_CENTERS_X) {
            for (int s = 0; s < segments; s++) {
                float a0 = (float) (2 * Math.PI * s / segments);
                float a1 = (float) (2 * Math.PI * (s + 1) / segments);
                // Dividing by the larger of |cos| and |sin| projects the circle point onto the square bound.
                float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
                float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
                // b is never below about 0.707, so the division never hits zero.
                float b0 = Math.max(Math.abs(c0), Math.abs(s0));
                float b1 = Math.max(Math.abs(c1), Math.abs(s1));
                quad(pose, consumer,
                        cx + c0 * HOLE_RADIUS, TOP, TUBE_CENTER_Z + s0 * HOLE_RADIUS,
                        cx + c0 / b0 * HOLE_BOUND, TOP, TUBE_CENTER_Z + s0 / b0 * HOLE_BOUND,
                        cx + c1 / b1 * HOLE_BOUND, TOP, TUBE_CENTER_Z + s1 / b1 * HOLE_BOUND,
                        cx + c1 * HOLE_RADIUS, TOP, TUBE_CENTER_Z + s1 * HOLE_RADIUS,
                        PLATE_RGB, 0f, 1f, 0f, light, overlay);
            }
        }
    }

    /**
     * One tube socket: the well wall below the hole, the collar ring on the plate, and the
     * dark base the glass stands on.
     */
    private static void socket(PoseStack.Pose pose, VertexConsumer consumer, float cx, int light, int overlay) {
        // Converted here for verticalCylinder and disc; annulusY takes cx in block units and
        // converts it itself.
        float x = at(cx);
        float z = at(TUBE_CENTER_Z);

        // Well wall at the hole's radius, facing inward, down to the well floor.
        verticalCylinder(pose, consumer, x, z, HOLE_RADIUS / 16f, WELL_FLOOR, TOP, 0xCFCAC0, true, light, overlay);

        // Collar ring, lifted slightly above the plate.
        annulusY(pose, consumer, cx, COLLAR_INNER, HOLE_RADIUS, TOP + 0.02f, 0xE9E5DB, light, overlay);

        // Collar inner wall, then the tube base and its top.
        verticalCylinder(pose, consumer, x, z, COLLAR_INNER / 16f, WELL_FLOOR, TOP + 0.02f, 0xCFCAC0, false, light, overlay);
        // The base rises from the plate to GLASS_BOTTOM, so the glass profile starts on its top
        // disc.
        verticalCylinder(pose, consumer, x, z, BASE_RADIUS / 16f, TOP, GLASS_BOTTOM, 0x1C1A19, false, light, overlay);
        disc(pose, consumer, x, z, BASE_RADIUS / 16f, GLASS_BOTTOM, 0x1C1A19, light, overlay);

    }

    // Per-segment normals, refilled on every profile call.
    private static final float[] SEGMENT_NX = new float[PROFILE_SEGMENTS];
    private static final float[] SEGMENT_NY = new float[PROFILE_SEGMENTS];
    private static final float[] SEGMENT_NZ = new float[PROFILE_SEGMENTS];
    /**
     * Scratch vector shared by every profile call. With the arrays above, this makes profile()
     * non-reentrant, and their contents hold only during one call.
     */
    private static final Vector3f NORMAL_SCRATCH = new Vector3f();

    /** The glass envelope of every tube: straight body, shoulder and crown, in white. */
    static void glass(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        // radii and heights pair up by index. The final radius of 0 closes the crown to a point at
        // 12.3.
        float[] radii = {GLASS_RADIUS, GLASS_RADIUS, GLASS_SHOULDER_RADIUS, 0.54f, 0.12f, 0f};
        float[] heights = {GLASS_BOTTOM, GLASS_BODY_TOP, GLASS_SHOULDER_TOP, 12.13f, GLASS_CROWN, 12.3f};
        for (float cx : TUBE_CENTERS_X) {
            profile(pose, consumer, cx, radii, heights, 0f, 0xFF, 0xFF, 0xFF, 0xFF, light, overlay);
        }
    }

    /**
     * A closed cylinder of the given color inside every tube, wound inward, from {@code bottom}
     * to {@code top}.
     */
    static void backlight(PoseStack.Pose pose, VertexConsumer consumer, float bottom, float top, float radius, int r, int g, int b, int light, int overlay) {
        for (float cx : TUBE_CENTERS_X) {
            // Radii start and end at 0, so the bottom and top are closed. New arrays are built for
            // each tube.
            profile(pose, consumer, cx, new float[] {0f, radius, radius, 0f}, new float[] {bottom, bottom, top, top}, 0f, r, g, b, 0xFF, light, overlay, true);
        }
    }

    private static void profile(PoseStack.Pose pose, VertexConsumer consumer, float cx, float[] radii, float[] heights,
                                float inset, int r, int g, int b, int a, int light, int overlay) {
        profile(pose, consumer, cx, radii, heights, inset, r, g, b, a, light, overlay, false);
    }

    /**
     * Lathes a radial profile around the tube at {@code cx}: each pair of consecutive entries
     * becomes a band of {@link #PROFILE_SEGMENTS} quads. Normals are horizontal, one per
     * segment. {@code inset} shrinks every radius; {@code inward} reverses the winding.
     */
    private static void profile(PoseStack.Pose pose, VertexConsumer consumer, float cx, float[] radii, float[] heights,
                                float inset, int r, int g, int b, int a, int light, int overlay, boolean inward) {
        int segments = PROFILE_SEGMENTS;
        float x = at(cx);
        float z = at(TUBE_CENTER_Z);
        // The first and last heights must differ or V divides by zero. radii must not be longer
        // than heights.
        float span = heights[heights.length - 1] - heights[0];

        for (int i = 0; i < segments; i++) {
            float mid = (float) (2 * Math.PI * (i + 0.5) / segments);
            // Normals depend only on the angle, so they are computed once per call and shared by
            // every band.
            pose.transformNormal(Mth.cos(mid), 0f, Mth.sin(mid), NORMAL_SCRATCH);
            SEGMENT_NX[i] = NORMAL_SCRATCH.x();
            SEGMENT_NY[i] = NORMAL_SCRATCH.y();
            SEGMENT_NZ[i] = NORMAL_SCRATCH.z();
        }

        for (int band = 0; band < radii.length - 1; band++) {
            // Clamped so an inset larger than a radius collapses to the axis instead of turning
            // inside out.
            float r0 = Math.max(0f, radii[band] - inset) / 16f;
            float r1 = Math.max(0f, radii[band + 1] - inset) / 16f;
            float y0 = at(heights[band]);
            float y1 = at(heights[band + 1]);

            // U repeats four times around the tube; V runs over the whole profile height, 1 at the bottom.
            float v0 = 1f - (heights[band] - heights[0]) / span;
            // For the glass the span is 5.3, so the band starting at 11.3 gets v = 1 - 4.3/5.3 ≈
            // 0.19.
            float v1 = 1f - (heights[band + 1] - heights[0]) / span;

            for (int i = 0; i < segments; i++) {
                float a0 = (float) (2 * Math.PI * i / segments);
                float a1 = (float) (2 * Math.PI * (i + 1) / segments);
                // Swapping the angles reverses only the winding; the normals still point outward.
                if (inward) {
                    float t = a0;
                    a0 = a1;
                    a1 = t;
                }
                // With 24 segments each repeat covers 6: u0 steps by 1/6 and restarts at 0 at i =
                // 6, 12 and 18, while u1 reaches 1.0 at the end of each repeat.
                float u0 = 4f * i / segments;
                u0 -= (float) Mth.floor(u0);
                float u1 = u0 + 4f / segments;

                float nx = SEGMENT_NX[i];
                float ny = SEGMENT_NY[i];
                float nz = SEGMENT_NZ[i];

                // Vertex order is bottom then top at a0, then top then bottom at a1.
                vertex(consumer, pose, x + Mth.cos(a0) * r0, y0, z + Mth.sin(a0) * r0, u0, v0, r, g, b, a, nx, ny, nz, light, overlay);
                vertex(consumer, pose, x + Mth.cos(a0) * r1, y1, z + Mth.sin(a0) * r1, u0, v1, r, g, b, a, nx, ny, nz, light, overlay);
                vertex(consumer, pose, x + Mth.cos(a1) * r1, y1, z + Mth.sin(a1) * r1, u1, v1, r, g, b, a, nx, ny, nz, light, overlay);
                vertex(consumer, pose, x + Mth.cos(a1) * r0, y0, z + Mth.sin(a1) * r0, u1, v0, r, g, b, a, nx, ny, nz, light, overlay);
            }
        }
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z, float u, float v,
                               int r, int g, int b, int a, float nx, float ny, float nz, int light, int overlay) {
        // The position goes through the pose matrix. The normal was already converted in the first
        // loop and is passed as is.
        consumer.addVertex(pose.pose(), x, y, z)
                .setColor(r, g, b, a)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(nx, ny, nz);
    }

    /**
     * Fins standing on the top plate, running across the chassis at a fixed pitch. Fins that
     * would cross the row of tube holes are skipped.
     */
    private static void topFins(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        float x0 = X0 + 0.15f;
        float x1 = X1 - 0.15f;
        // The clearance band 6.3..9.7 is 0.2 wider than the hole bounds on each side.
        float clearFront = TUBE_CENTER_Z - 1.7f;
        float clearBack = TUBE_CENTER_Z + 1.7f;
        // Starting at 1.35 and stepping 0.85 gives fins up to 11.55. Those from 6.45 to 9.0 are
        // skipped, leaving ten. The position accumulates by addition, so float rounding can shift
        // a fin that lands near a bound.
        for (float fz0 = FRONT + 0.35f; fz0 + FIN_THICKNESS <= BODY_BACK - 0.2f; fz0 += FIN_PITCH) {
            float fz1 = fz0 + FIN_THICKNESS;
            // Skip fins overlapping the band of tube holes.
            if (fz1 > clearFront && fz0 < clearBack) {
                continue;
            }
            fin(pose, consumer, x0, TOP, fz0, x1, TOP + TOP_FIN_HEIGHT, fz1, light, overlay);
        }
    }

    /** Fins stacked up the rear face, beside the terminal block. */
    private static void backFins(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        // This gives six fins, starting at y 0.45 through 4.7, each ending at or below 5.8.
        for (float fy0 = 0.45f; fy0 + FIN_THICKNESS <= TOP - 0.2f; fy0 += FIN_PITCH) {
            float fy1 = fy0 + FIN_THICKNESS;
            // Ends at x 8.6, short of the terminal plate at 9.
            fin(pose, consumer, X0 + 0.15f, fy0, BODY_BACK, 8.6f, fy1, BODY_BACK + BACK_FIN_DEPTH, light, overlay);
        }
    }

    private static void fin(PoseStack.Pose pose, VertexConsumer consumer, float x0, float y0, float z0, float x1, float y1, float z1, int light, int overlay) {
        box(pose, consumer, x0, y0, z0, x1, y1, z1, FIN_RGB, light, overlay);
    }

    /** A solid cuboid given in 0..16 space. */
    private static void box(PoseStack.Pose pose, VertexConsumer consumer, float x0, float y0, float z0, float x1, float y1, float z1, int rgb, int light, int overlay) {
        Mesh.emitBox(pose, consumer, at(x0), at(y0), at(z0), at(x1), at(y1), at(z1), rgb, light, overlay);
    }

    /** A horizontal quad at height {@code y}, +Y normal. */
    private static void horizontal(PoseStack.Pose pose, VertexConsumer consumer, float x0, float z0, float x1, float z1, float y, int rgb, int light, int overlay) {
        quad(pose, consumer, x0, y, z0, x0, y, z1, x1, y, z1, x1, y, z0, rgb, 0f, 1f, 0f, light, overlay);
    }

    /** A quad with an explicit normal, its vertices given in 0..16 space. */
    private static void quad(PoseStack.Pose pose, VertexConsumer consumer, float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz, int rgb, float nx, float ny, float nz,
                             int light, int overlay) {
        Mesh.emitQuad(pose, consumer, at(ax), at(ay), at(az), at(bx), at(by), at(bz), at(cx), at(cy), at(cz), at(dx), at(dy), at(dz),
                rgb, 255, nx, ny, nz, light, overlay);
    }

    /**
     * An open vertical cylinder around ({@code x}, {@code z}), which are already converted,
     * between heights given in 0..16 space. {@code inward} flips the normals.
     */
    private static void verticalCylinder(PoseStack.Pose pose, VertexConsumer consumer, float x, float z, float r, float y0, float y1, int rgb, boolean inward, int light, int overlay) {
        // inward flips only the normals; the winding is the same either way.
        int segments = PROFILE_SEGMENTS;
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (2 * Math.PI * i / segments);
            float a1 = (float) (2 * Math.PI * (i + 1) / segments);
            float mid = (a0 + a1) / 2f;
            float sign = inward ? -1f : 1f;
            Mesh.emitQuad(pose, consumer,
                    x + Mth.cos(a0) * r, at(y0), z + Mth.sin(a0) * r,
                    x + Mth.cos(a0) * r, at(y1), z + Mth.sin(a0) * r,
                    x + Mth.cos(a1) * r, at(y1), z + Mth.sin(a1) * r,
                    x + Mth.cos(a1) * r, at(y0), z + Mth.sin(a1) * r,
                    rgb, 255, sign * Mth.cos(mid), 0f, sign * Mth.sin(mid), light, overlay);
        }
    }

    /** A flat disc around ({@code x}, {@code z}) at height {@code y} — the seat the tube stands on. */
    private static void disc(PoseStack.Pose pose, VertexConsumer consumer, float x, float z, float r, float y, int rgb, int light, int overlay) {
        int segments = PROFILE_SEGMENTS;
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (2 * Math.PI * i / segments);
            float a1 = (float) (2 * Math.PI * (i + 1) / segments);
            // Each triangle is a degenerate quad with the center as its first and last vertex.
            Mesh.emitQuad(pose, consumer,
                    x, at(y), z,
                    x + Mth.cos(a0) * r, at(y), z + Mth.sin(a0) * r,
                    x + Mth.cos(a1) * r, at(y), z + Mth.sin(a1) * r,
                    x, at(y), z,
                    rgb, 255, 0f, 1f, 0f, light, overlay);
        }
    }

    /** A flat annulus from {@code rInner} to {@code rOuter} at height {@code y} — the collar's laid surface. */
    private static void annulusY(PoseStack.Pose pose, VertexConsumer consumer, float cx, float rInner, float rOuter, float y, int rgb, int light, int overlay) {
        // Unlike verticalCylinder and disc, this takes its center and radii in block units.
        int segments = PROFILE_SEGMENTS;
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (2 * Math.PI * i / segments);
            float a1 = (float) (2 * Math.PI * (i + 1) / segments);
            quad(pose, consumer,
                    cx + Mth.cos(a0) * rInner, y, TUBE_CENTER_Z + Mth.sin(a0) * rInner,
                    cx + Mth.cos(a0) * rOuter, y, TUBE_CENTER_Z + Mth.sin(a0) * rOuter,
                    cx + Mth.cos(a1) * rOuter, y, TUBE_CENTER_Z + Mth.sin(a1) * rOuter,
                    cx + Mth.cos(a1) * rInner, y, TUBE_CENTER_Z + Mth.sin(a1) * rInner,
                    rgb, 0f, 1f, 0f, light, overlay);
        }
    }

    /**
     * Every position in this file passes through here. Radii around already converted centers are
     * divided by 16 directly.
     */
    private static float at(float blockUnits) {
        return CabinetRenderer.at(blockUnits);
    }
}
