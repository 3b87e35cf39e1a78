package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Low-level emitters for flat-coloured solids: quads, boxes, rings, discs, tubes, beams and
 * surfaces of revolution about the z axis.
 *
 * <p>Coordinates are final model-space floats, {@code rgb} is packed {@code 0xRRGGBB} and alpha is
 * 0..255. The emitters take {@code (pose, consumer, ...)}; {@link #addTintedVertex} and
 * {@link #applyNormal} take the consumer first. Every quad is wound so that its corners turn
 * counter-clockwise seen from the side its normal points to.
 */
final class Mesh {

    private Mesh() {}

    /** Segments of a full turn for discs, rings and tubes. */
    private static final int SEGMENTS = 32;

    /** Segments of the rounded-square outline; a multiple of four, so its corners stay symmetric. */
    private static final int ROUNDED_SEGMENTS = 64;

    /** Exponent of the rounded-square outline, |x|^n + |y|^n = 1: 2 is a circle, larger is squarer. */
    private static final float ROUNDED_EXPONENT = 4.0f;

    /** The V half of {@link OverlayTexture#NO_OVERLAY}, kept by {@link #weightOverlay}. */
    private static final int NO_OVERLAY_V = OverlayTexture.NO_OVERLAY >>> 16;

    /** Scratch for the normal turned by the pose; rendering runs on one thread. */
    private static final Vector3f NORMAL = new Vector3f();

    /** A point in a plane. */
    record Point2(float x, float y) {}

    /**
     * One quad. The corners go in winding order; the normal is in model space and is turned by the
     * pose. The texture coordinates run 0..1 round the corners.
     */
    static void emitQuad(PoseStack.Pose pose, VertexConsumer consumer,
                         float x0, float y0, float z0, float x1, float y1, float z1,
                         float x2, float y2, float z2, float x3, float y3, float z3,
                         int rgb, int alpha, float nx, float ny, float nz, int light, int overlay) {
        vertex(pose, consumer, x0, y0, z0, 0.0f, 0.0f, rgb, alpha, nx, ny, nz, light, overlay);
        vertex(pose, consumer, x1, y1, z1, 1.0f, 0.0f, rgb, alpha, nx, ny, nz, light, overlay);
        vertex(pose, consumer, x2, y2, z2, 1.0f, 1.0f, rgb, alpha, nx, ny, nz, light, overlay);
        vertex(pose, consumer, x3, y3, z3, 0.0f, 1.0f, rgb, alpha, nx, ny, nz, light, overlay);
    }

    /**
     * A quad facing its normal: the corners are put in the order that winds counter-clockwise seen
     * from the side the normal points to, whichever order they arrive in (they must go round the
     * quad).
     */
    private static void facing(PoseStack.Pose pose, VertexConsumer consumer,
                               float x0, float y0, float z0, float x1, float y1, float z1,
                               float x2, float y2, float z2, float x3, float y3, float z3,
                               int rgb, int alpha, float nx, float ny, float nz, int light, int overlay) {
        // The cross product of two edges points along the normal when the winding is right.
        float ax = x1 - x0, ay = y1 - y0, az = z1 - z0;
        float bx = x2 - x0, by = y2 - y0, bz = z2 - z0;
        float cx = ay * bz - az * by, cy = az * bx - ax * bz, cz = ax * by - ay * bx;
        if (cx * nx + cy * ny + cz * nz >= 0.0f) {
            emitQuad(pose, consumer, x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3,
                    rgb, alpha, nx, ny, nz, light, overlay);
        } else {
            emitQuad(pose, consumer, x3, y3, z3, x2, y2, z2, x1, y1, z1, x0, y0, z0,
                    rgb, alpha, nx, ny, nz, light, overlay);
        }
    }

    /** An axis-aligned box between two corners: six opaque faces, each facing out. */
    static void emitBox(PoseStack.Pose pose, VertexConsumer consumer,
                        float x0, float y0, float z0, float x1, float y1, float z1,
                        int rgb, int light, int overlay) {
        float lx = Math.min(x0, x1), hx = Math.max(x0, x1);
        float ly = Math.min(y0, y1), hy = Math.max(y0, y1);
        float lz = Math.min(z0, z1), hz = Math.max(z0, z1);
        // Front (-z) and back (+z).
        facing(pose, consumer, lx, ly, lz, hx, ly, lz, hx, hy, lz, lx, hy, lz, rgb, 255, 0, 0, -1, light, overlay);
        facing(pose, consumer, lx, ly, hz, hx, ly, hz, hx, hy, hz, lx, hy, hz, rgb, 255, 0, 0, 1, light, overlay);
        // Left (-x) and right (+x).
        facing(pose, consumer, lx, ly, lz, lx, hy, lz, lx, hy, hz, lx, ly, hz, rgb, 255, -1, 0, 0, light, overlay);
        facing(pose, consumer, hx, ly, lz, hx, hy, lz, hx, hy, hz, hx, ly, hz, rgb, 255, 1, 0, 0, light, overlay);
        // Bottom (-y) and top (+y).
        facing(pose, consumer, lx, ly, lz, hx, ly, lz, hx, ly, hz, lx, ly, hz, rgb, 255, 0, -1, 0, light, overlay);
        facing(pose, consumer, lx, hy, lz, hx, hy, lz, hx, hy, hz, lx, hy, hz, rgb, 255, 0, 1, 0, light, overlay);
    }

    /** A flat ring about the z axis at depth {@code z}, facing {@code normalZ} (±1). */
    static void emitAnnulus(PoseStack.Pose pose, VertexConsumer consumer, float innerR, float outerR,
                            float z, int rgb, float normalZ, int light, int overlay) {
        for (int i = 0; i < SEGMENTS; i++) {
            float a0 = angle(i, SEGMENTS), a1 = angle(i + 1, SEGMENTS);
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            facing(pose, consumer,
                    c0 * innerR, s0 * innerR, z, c0 * outerR, s0 * outerR, z,
                    c1 * outerR, s1 * outerR, z, c1 * innerR, s1 * innerR, z,
                    rgb, 255, 0, 0, normalZ, light, overlay);
        }
    }

    /** The wall of a tube about the z axis from {@code z0} to {@code z1}, facing out. */
    static void emitCylinderShell(PoseStack.Pose pose, VertexConsumer consumer, float radius,
                                  float z0, float z1, int rgb, int light, int overlay) {
        emitOffsetCylinderShell(pose, consumer, 0.0f, 0.0f, radius, z0, z1, rgb, light, overlay);
    }

    /** The wall of a tube along z about ({@code cx}, {@code cy}), facing out. */
    static void emitOffsetCylinderShell(PoseStack.Pose pose, VertexConsumer consumer, float cx, float cy,
                                        float radius, float z0, float z1, int rgb, int light, int overlay) {
        for (int i = 0; i < SEGMENTS; i++) {
            float a0 = angle(i, SEGMENTS), a1 = angle(i + 1, SEGMENTS);
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // Each face is lit with the radial direction at its middle, so it shades flat.
            float mid = (a0 + a1) * 0.5f;
            facing(pose, consumer,
                    cx + c0 * radius, cy + s0 * radius, z0, cx + c0 * radius, cy + s0 * radius, z1,
                    cx + c1 * radius, cy + s1 * radius, z1, cx + c1 * radius, cy + s1 * radius, z0,
                    rgb, 255, Mth.cos(mid), Mth.sin(mid), 0, light, overlay);
        }
    }

    /**
     * A flat disc at depth {@code z} about ({@code cx}, {@code cy}), facing {@code normalZ} (±1).
     * Each segment is a quad with two corners at the centre.
     */
    static void emitOffsetDisc(PoseStack.Pose pose, VertexConsumer consumer, float cx, float cy, float radius,
                               float z, int rgb, float normalZ, int light, int overlay) {
        for (int i = 0; i < SEGMENTS; i++) {
            float a0 = angle(i, SEGMENTS), a1 = angle(i + 1, SEGMENTS);
            float x0 = cx + Mth.cos(a0) * radius, y0 = cy + Mth.sin(a0) * radius;
            float x1 = cx + Mth.cos(a1) * radius, y1 = cy + Mth.sin(a1) * radius;
            // The winding test needs a non-degenerate first triangle, so the centre comes last.
            facing(pose, consumer, x0, y0, z, x1, y1, z, cx, cy, z, cx, cy, z,
                    rgb, 255, 0, 0, normalZ, light, overlay);
        }
    }

    /**
     * A strut from a to b with a rectangular section that tapers from a's width and thickness to
     * b's. The width runs along ({@code sideX}, {@code sideY}, 0) and the thickness across it and
     * the strut. Four sides and both ends.
     */
    static void emitTaperedBeam(PoseStack.Pose pose, VertexConsumer consumer,
                                float ax, float ay, float az, float aWidth, float aThickness,
                                float bx, float by, float bz, float bWidth, float bThickness,
                                float sideX, float sideY, int rgb, int light, int overlay) {
        Vector3f along = new Vector3f(bx - ax, by - ay, bz - az);
        if (along.lengthSquared() < 1.0e-12f) return;
        along.normalize();
        // The width axis is the side direction with its part along the strut removed.
        Vector3f width = new Vector3f(sideX, sideY, 0.0f);
        width.sub(new Vector3f(along).mul(width.dot(along)));
        if (width.lengthSquared() < 1.0e-12f) {
            width.set(along.z(), 0.0f, -along.x());
            if (width.lengthSquared() < 1.0e-12f) width.set(1.0f, 0.0f, 0.0f);
        }
        width.normalize();
        Vector3f thickness = new Vector3f(along).cross(width).normalize();
        Vector3f[] a = section(ax, ay, az, width, aWidth, thickness, aThickness);
        Vector3f[] b = section(bx, by, bz, width, bWidth, thickness, bThickness);
        // The sides, each between two neighbouring section corners, facing away from the axis.
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            Vector3f out = new Vector3f(a[i]).add(a[j]).add(b[i]).add(b[j]).mul(0.25f)
                    .sub((ax + bx) * 0.5f, (ay + by) * 0.5f, (az + bz) * 0.5f);
            // The outward direction keeps only its part across the strut.
            out.sub(new Vector3f(along).mul(out.dot(along))).normalize();
            facing(pose, consumer, a[i].x(), a[i].y(), a[i].z(), b[i].x(), b[i].y(), b[i].z(),
                    b[j].x(), b[j].y(), b[j].z(), a[j].x(), a[j].y(), a[j].z(),
                    rgb, 255, out.x(), out.y(), out.z(), light, overlay);
        }
        facing(pose, consumer, a[0].x(), a[0].y(), a[0].z(), a[1].x(), a[1].y(), a[1].z(),
                a[2].x(), a[2].y(), a[2].z(), a[3].x(), a[3].y(), a[3].z(),
                rgb, 255, -along.x(), -along.y(), -along.z(), light, overlay);
        facing(pose, consumer, b[0].x(), b[0].y(), b[0].z(), b[1].x(), b[1].y(), b[1].z(),
                b[2].x(), b[2].y(), b[2].z(), b[3].x(), b[3].y(), b[3].z(),
                rgb, 255, along.x(), along.y(), along.z(), light, overlay);
    }

    /** The four corners of a beam's section about a point, in order round it. */
    private static Vector3f[] section(float x, float y, float z, Vector3f width, float w,
                                      Vector3f thickness, float t) {
        float hw = w * 0.5f, ht = t * 0.5f;
        return new Vector3f[] {
                new Vector3f(x, y, z).add(new Vector3f(width).mul(-hw)).add(new Vector3f(thickness).mul(-ht)),
                new Vector3f(x, y, z).add(new Vector3f(width).mul(hw)).add(new Vector3f(thickness).mul(-ht)),
                new Vector3f(x, y, z).add(new Vector3f(width).mul(hw)).add(new Vector3f(thickness).mul(ht)),
                new Vector3f(x, y, z).add(new Vector3f(width).mul(-hw)).add(new Vector3f(thickness).mul(ht)),
        };
    }

    /** A flat ring between two rounded-square outlines about the z axis, facing {@code normalZ} (±1). */
    static void renderRoundedAnnulus(PoseStack.Pose pose, VertexConsumer consumer, float innerHalf, float outerHalf,
                                     float z, int rgb, float normalZ, int light, int overlay) {
        for (int i = 0; i < ROUNDED_SEGMENTS; i++) {
            Point2 in0 = roundedPoint(angle(i, ROUNDED_SEGMENTS), innerHalf);
            Point2 out0 = roundedPoint(angle(i, ROUNDED_SEGMENTS), outerHalf);
            Point2 out1 = roundedPoint(angle(i + 1, ROUNDED_SEGMENTS), outerHalf);
            Point2 in1 = roundedPoint(angle(i + 1, ROUNDED_SEGMENTS), innerHalf);
            facing(pose, consumer, in0.x(), in0.y(), z, out0.x(), out0.y(), z,
                    out1.x(), out1.y(), z, in1.x(), in1.y(), z, rgb, 255, 0, 0, normalZ, light, overlay);
        }
    }

    /**
     * A surface of revolution about the z axis through the profile points ({@code radii[i]},
     * {@code depths[i]}), one band per pair of neighbouring points, lit along the profile's slope
     * (a band running outward faces -z).
     */
    static void emitCircularSurface(PoseStack.Pose pose, VertexConsumer consumer, float[] radii, float[] depths,
                                    int rgb, int alpha, int light, int overlay) {
        emitCircularSurface(pose, consumer, radii, depths, rgb, alpha, light, overlay, overlay);
    }

    /**
     * As {@link #emitCircularSurface(PoseStack.Pose, VertexConsumer, float[], float[], int, int, int, int)},
     * with the first profile point's vertices carrying {@code overlayInner} and every later point's
     * {@code overlayOuter}, so a two-point profile gets one overlay (weight) per edge.
     */
    static void emitCircularSurface(PoseStack.Pose pose, VertexConsumer consumer, float[] radii, float[] depths,
                                    int rgb, int alpha, int light, int overlayInner, int overlayOuter) {
        Vector3f normal = new Vector3f();
        for (int ring = 0; ring < radii.length - 1; ring++) {
            float r0 = radii[ring], r1 = radii[ring + 1];
            float z0 = depths[ring], z1 = depths[ring + 1];
            // The profile's normal is (dr, dz) turned a quarter: (-dz, dr) in (radial, z).
            float dr = r1 - r0, dz = z1 - z0;
            float length = Mth.sqrt(dr * dr + dz * dz);
            float nr = length > 0 ? -dz / length : 0.0f;
            float nz = length > 0 ? dr / length : -1.0f;
            // A band running outward has dr > 0 and so faces +z; the visible side is the front, -z.
            boolean flip = nz > 0 || (nz == 0 && nr < 0);
            if (flip) {
                nr = -nr;
                nz = -nz;
            }
            int ovA = ring == 0 ? overlayInner : overlayOuter;
            for (int i = 0; i < SEGMENTS; i++) {
                // A turned normal needs the corners to go round the other way.
                float a0 = angle(flip ? i + 1 : i, SEGMENTS), a1 = angle(flip ? i : i + 1, SEGMENTS);
                float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
                float mid = (a0 + a1) * 0.5f;
                pose.transformNormal(Mth.cos(mid) * nr, Mth.sin(mid) * nr, nz, normal);
                addTintedVertex(consumer, pose, c0 * r0, s0 * r0, z0, 0.0f, 0.0f, rgb, alpha,
                        normal.x(), normal.y(), normal.z(), light, ovA);
                addTintedVertex(consumer, pose, c0 * r1, s0 * r1, z1, 1.0f, 0.0f, rgb, alpha,
                        normal.x(), normal.y(), normal.z(), light, overlayOuter);
                addTintedVertex(consumer, pose, c1 * r1, s1 * r1, z1, 1.0f, 1.0f, rgb, alpha,
                        normal.x(), normal.y(), normal.z(), light, overlayOuter);
                addTintedVertex(consumer, pose, c1 * r0, s1 * r0, z0, 0.0f, 1.0f, rgb, alpha,
                        normal.x(), normal.y(), normal.z(), light, ovA);
            }
        }
    }

    /**
     * One vertex with its texture coordinates and colour. The normal must already be turned by the
     * pose ({@link PoseStack.Pose#transformNormal}).
     */
    static void addTintedVertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z,
                                float u, float v, int rgb, int alpha, float nx, float ny, float nz,
                                int light, int overlay) {
        consumer.addVertex(pose.pose(), x, y, z)
                .setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(nx, ny, nz);
    }

    /** Sets the current vertex's normal, turned by the pose and normalised; call it after the light. */
    static void applyNormal(VertexConsumer consumer, PoseStack.Pose pose, float nx, float ny, float nz) {
        pose.transformNormal(nx, ny, nz, NORMAL);
        consumer.setNormal(NORMAL.x(), NORMAL.y(), NORMAL.z());
    }

    /** The point at {@code angleRad} on the rounded-square outline of half extent {@code halfExtent}. */
    static Point2 roundedPoint(float angleRad, float halfExtent) {
        Point2 unit = unitRoundedPoint(angleRad);
        return new Point2(unit.x() * halfExtent, unit.y() * halfExtent);
    }

    /** The point at {@code angleRad} on the rounded-square outline of half extent 1. */
    static Point2 unitRoundedPoint(float angleRad) {
        float c = Mth.cos(angleRad), s = Mth.sin(angleRad);
        // The ray along the angle meets |x|^n + |y|^n = 1 at this distance.
        double reach = Math.pow(Math.pow(Math.abs(c), ROUNDED_EXPONENT) + Math.pow(Math.abs(s), ROUNDED_EXPONENT),
                -1.0 / ROUNDED_EXPONENT);
        return new Point2((float) (c * reach), (float) (s * reach));
    }

    /**
     * A packed overlay carrying a displacement weight 0..1 in its U, as {@code round(weight * 255)}
     * (255 moves fully, see {@link StaticMesh}), with the V of {@link OverlayTexture#NO_OVERLAY}.
     */
    static int weightOverlay(float weight) {
        int u = Math.round(Mth.clamp(weight, 0.0f, 1.0f) * 255.0f);
        return OverlayTexture.pack(u, NO_OVERLAY_V);
    }

    private static float angle(int step, int steps) {
        return (float) (Math.PI * 2.0 * step / steps);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer consumer, float x, float y, float z,
                               float u, float v, int rgb, int alpha, float nx, float ny, float nz,
                               int light, int overlay) {
        consumer.addVertex(pose.pose(), x, y, z)
                .setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(light);
        applyNormal(consumer, pose, nx, ny, nz);
    }
}
