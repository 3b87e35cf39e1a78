package com.callaza.soundstage.client.render;

import com.callaza.soundstage.block.speaker.SpeakerFinish;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;

/**
 * Cabinet geometry shared by the speaker, party box, receiver and remote renderers: the wood (or
 * clear) shell, the recessed baffle with its driver holes, and the grille.
 *
 * <p>Coordinates are in units, sixteenths of a block from the block's corner; {@link #at} maps them
 * into the block-centred model space the renderers draw in. A cabinet's front faces -z.
 */
final class CabinetRenderer {

    private CabinetRenderer() {}

    /** Units to block-centred model space: 0 and 16 are the block's faces, 8 its middle. */
    static float at(float units) {
        return units / 16.0f - 0.5f;
    }

    /**
     * A cabinet: the box from (x0, y0, z0) to (x1, y1, z1), front at z0; a front frame {@code edge}
     * wide round the opening; a grille standing {@code grilleDepth} proud of the front; and the
     * baffle set {@code baffleRecess} behind it.
     */
    record Layout(float x0, float y0, float z0, float x1, float y1, float z1,
                  float edge, float grilleDepth, float baffleRecess) {
        /** Depth of the baffle's front face. */
        float baffleZ() {
            return z0 + baffleRecess;
        }

        /** Depth of the grille's front face. */
        float grilleFrontZ() {
            return z0 - grilleDepth;
        }
    }

    /**
     * A driver's hole in the baffle, centred on (x, y): the opening, round or (for a woofer) the
     * rounded square of the woofer's outline, inside the square of half size {@code outerRadius}
     * the driver covers.
     */
    record Hole(float x, float y, float outerRadius, float openingRadius, boolean woofer) {}

    private static final int BAFFLE_RGB = 0x17181A;
    private static final int HOLE_WALL_RGB = 0x0B0C0D;
    private static final int CLEAR_EDGE_RGB = 0x2B2E31;
    private static final int WHITE = 0xFFFFFF;

    /** Thickness of the baffle board, in units. */
    private static final float BAFFLE_THICKNESS = 0.5f;

    /** Width of a clear box's edge strips, in units, where the caller does not give one. */
    private static final float CLEAR_EDGE = 0.25f;

    /** Segments round a hole; a multiple of four, so the square's corners fall on segment ends. */
    private static final int HOLE_SEGMENTS = 32;

    /**
     * The static cabinet: the wood shell (for an opaque finish; a clear one draws its casing with
     * {@link #renderClearCasing}), the baffle with its holes and, when {@code grille} is set, the
     * grille.
     */
    static void render(Layout layout, SpeakerFinish finish, boolean grille, Hole[] holes,
                       PoseStack poseStack, GeometrySink sink, int light, int overlay) {
        if (!finish.isTransparent()) {
            // The sprite is looked up when the emitter runs, as AtlasSprites does.
            sink.emit(AtlasSprites.CUTOUT, (pose, consumer) ->
                    shell(pose, consumer, layout, casingSprite(finish), WHITE, false, light, overlay));
        }
        sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, consumer) ->
                baffle(pose, consumer, layout, holes, light, overlay)));
        if (grille) {
            sink.emit(AtlasSprites.CUTOUT, (pose, consumer) ->
                    grille(pose, consumer, layout, grilleSprite(finish), light, overlay));
        }
    }

    /**
     * The clear casing of a transparent finish: glass panes over the box and the recess, and the
     * edge strips. Draws nothing for an opaque finish.
     */
    static void renderClearCasing(Layout layout, SpeakerFinish finish, GeometrySink sink, int light, int overlay) {
        if (!finish.isTransparent()) {
            return;
        }
        sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, consumer) ->
                clearBoxEdges(pose, consumer, layout.x0(), layout.y0(), layout.z0(),
                        layout.x1(), layout.y1(), layout.z1(), CLEAR_EDGE, light, overlay)));
        sink.emit(SoundstageRenderTypes.glass(TextureAtlas.LOCATION_BLOCKS), (pose, consumer) -> {
            TextureAtlasSprite glass = casingSprite(finish);
            panes(pose, consumer, glass, layout.x0(), layout.y0(), layout.z0(),
                    layout.x1(), layout.y1(), layout.z1(), CLEAR_EDGE, true, light, overlay);
            shell(pose, consumer, layout, glass, WHITE, true, light, overlay);
        });
    }

    /**
     * A finished box from (x0, y0, z0) to (x1, y1, z1): wood faces for an opaque finish; for a
     * clear one, edge strips and glass panes.
     */
    static void renderWoodBox(SpeakerFinish finish, float x0, float y0, float z0, float x1, float y1, float z1,
                              GeometrySink sink, int light, int overlay) {
        if (finish.isTransparent()) {
            sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, consumer) ->
                    clearBoxEdges(pose, consumer, x0, y0, z0, x1, y1, z1, CLEAR_EDGE, light, overlay)));
            renderClearBoxPanes(finish, x0, y0, z0, x1, y1, z1, CLEAR_EDGE, false, sink, light, overlay);
            return;
        }
        sink.emit(AtlasSprites.CUTOUT, (pose, consumer) -> {
            TextureAtlasSprite wood = casingSprite(finish);
            faceZ(pose, consumer, wood, x0, y0, x1, y1, z0, -1, WHITE, light, overlay);
            faceZ(pose, consumer, wood, x0, y0, x1, y1, z1, 1, WHITE, light, overlay);
            faceX(pose, consumer, wood, z0, y0, z1, y1, x0, -1, WHITE, light, overlay);
            faceX(pose, consumer, wood, z0, y0, z1, y1, x1, 1, WHITE, light, overlay);
            faceY(pose, consumer, wood, x0, z0, x1, z1, y0, -1, WHITE, light, overlay);
            faceY(pose, consumer, wood, x0, z0, x1, z1, y1, 1, WHITE, light, overlay);
        });
    }

    /**
     * The glass panes of a clear box, each face inset by {@code edge} from its borders, where
     * {@link #clearBoxEdges} puts the strips. With {@code sharedFront} the front (z0) pane is left
     * out: a box set behind others, like the rear rail of a U, shares that face with them, and
     * drawing it would double the glass there. Draws nothing for an opaque finish.
     */
    static void renderClearBoxPanes(SpeakerFinish finish, float x0, float y0, float z0, float x1, float y1, float z1,
                                    float edge, boolean sharedFront, GeometrySink sink, int light, int overlay) {
        if (!finish.isTransparent()) {
            return;
        }
        sink.emit(SoundstageRenderTypes.glass(TextureAtlas.LOCATION_BLOCKS), (pose, consumer) ->
                panes(pose, consumer, casingSprite(finish), x0, y0, z0, x1, y1, z1, edge, sharedFront, light, overlay));
    }

    /**
     * The twelve edge strips of a clear box, each {@code edge} square in section and inside the
     * box, so its panes fit between them. Flat coloured: call it inside a cutout emission.
     */
    static void clearBoxEdges(PoseStack.Pose pose, VertexConsumer consumer, float x0, float y0, float z0,
                              float x1, float y1, float z1, float edge, int light, int overlay) {
        float[][] xs = {{x0, x0 + edge}, {x1 - edge, x1}};
        float[][] ys = {{y0, y0 + edge}, {y1 - edge, y1}};
        float[][] zs = {{z0, z0 + edge}, {z1 - edge, z1}};
        for (float[] y : ys) {
            for (float[] z : zs) {
                strip(pose, consumer, x0, y[0], z[0], x1, y[1], z[1], light, overlay);
            }
        }
        for (float[] x : xs) {
            for (float[] z : zs) {
                strip(pose, consumer, x[0], y0 + edge, z[0], x[1], y1 - edge, z[1], light, overlay);
            }
            for (float[] y : ys) {
                strip(pose, consumer, x[0], y[0], z0 + edge, x[1], y[1], z1 - edge, light, overlay);
            }
        }
    }

    private static void strip(PoseStack.Pose pose, VertexConsumer consumer, float x0, float y0, float z0,
                              float x1, float y1, float z1, int light, int overlay) {
        Mesh.emitBox(pose, consumer, at(x0), at(y0), at(z0), at(x1), at(y1), at(z1), CLEAR_EDGE_RGB, light, overlay);
    }

    private static TextureAtlasSprite casingSprite(SpeakerFinish finish) {
        return AtlasSprites.sprite(finish.casing().withPrefix("block/"));
    }

    private static TextureAtlasSprite grilleSprite(SpeakerFinish finish) {
        return AtlasSprites.sprite(finish.grille().withPrefix("block/"));
    }

    /**
     * The cabinet's outer faces but the front, the front frame round the opening, and the walls of
     * the recess back to the baffle. With {@code glass}, the outer faces are left to
     * {@link #panes} and only the frame and the recess walls are drawn.
     */
    private static void shell(PoseStack.Pose pose, VertexConsumer consumer, Layout l, TextureAtlasSprite sprite,
                              int rgb, boolean glass, int light, int overlay) {
        float ix0 = l.x0() + l.edge(), ix1 = l.x1() - l.edge();
        float iy0 = l.y0() + l.edge(), iy1 = l.y1() - l.edge();
        if (!glass) {
            faceZ(pose, consumer, sprite, l.x0(), l.y0(), l.x1(), l.y1(), l.z1(), 1, rgb, light, overlay);
            faceX(pose, consumer, sprite, l.z0(), l.y0(), l.z1(), l.y1(), l.x0(), -1, rgb, light, overlay);
            faceX(pose, consumer, sprite, l.z0(), l.y0(), l.z1(), l.y1(), l.x1(), 1, rgb, light, overlay);
            faceY(pose, consumer, sprite, l.x0(), l.z0(), l.x1(), l.z1(), l.y0(), -1, rgb, light, overlay);
            faceY(pose, consumer, sprite, l.x0(), l.z0(), l.x1(), l.z1(), l.y1(), 1, rgb, light, overlay);
        }
        // The frame: bottom and top bars across the whole width, side bars between them.
        faceZ(pose, consumer, sprite, l.x0(), l.y0(), l.x1(), iy0, l.z0(), -1, rgb, light, overlay);
        faceZ(pose, consumer, sprite, l.x0(), iy1, l.x1(), l.y1(), l.z0(), -1, rgb, light, overlay);
        faceZ(pose, consumer, sprite, l.x0(), iy0, ix0, iy1, l.z0(), -1, rgb, light, overlay);
        faceZ(pose, consumer, sprite, ix1, iy0, l.x1(), iy1, l.z0(), -1, rgb, light, overlay);
        // The recess walls face into the opening.
        float back = l.baffleZ();
        faceX(pose, consumer, sprite, l.z0(), iy0, back, iy1, ix0, 1, rgb, light, overlay);
        faceX(pose, consumer, sprite, l.z0(), iy0, back, iy1, ix1, -1, rgb, light, overlay);
        faceY(pose, consumer, sprite, ix0, l.z0(), ix1, back, iy0, 1, rgb, light, overlay);
        faceY(pose, consumer, sprite, ix0, l.z0(), ix1, back, iy1, -1, rgb, light, overlay);
    }

    /** The six (or, with {@code sharedFront}, five) panes of a clear box, inset by {@code edge}. */
    private static void panes(PoseStack.Pose pose, VertexConsumer consumer, TextureAtlasSprite glass,
                              float x0, float y0, float z0, float x1, float y1, float z1, float edge,
                              boolean sharedFront, int light, int overlay) {
        float ix0 = x0 + edge, ix1 = x1 - edge, iy0 = y0 + edge, iy1 = y1 - edge, iz0 = z0 + edge, iz1 = z1 - edge;
        if (!sharedFront) {
            faceZ(pose, consumer, glass, ix0, iy0, ix1, iy1, z0, -1, WHITE, light, overlay);
        }
        faceZ(pose, consumer, glass, ix0, iy0, ix1, iy1, z1, 1, WHITE, light, overlay);
        faceX(pose, consumer, glass, iz0, iy0, iz1, iy1, x0, -1, WHITE, light, overlay);
        faceX(pose, consumer, glass, iz0, iy0, iz1, iy1, x1, 1, WHITE, light, overlay);
        faceY(pose, consumer, glass, ix0, iz0, ix1, iz1, y0, -1, WHITE, light, overlay);
        faceY(pose, consumer, glass, ix0, iz0, ix1, iz1, y1, 1, WHITE, light, overlay);
    }

    /** The grille: its cloth front at {@link Layout#grilleFrontZ} and its four sides back to the cabinet. */
    private static void grille(PoseStack.Pose pose, VertexConsumer consumer, Layout l, TextureAtlasSprite cloth,
                               int light, int overlay) {
        float front = l.grilleFrontZ();
        faceZ(pose, consumer, cloth, l.x0(), l.y0(), l.x1(), l.y1(), front, -1, WHITE, light, overlay);
        faceX(pose, consumer, cloth, front, l.y0(), l.z0(), l.y1(), l.x0(), -1, WHITE, light, overlay);
        faceX(pose, consumer, cloth, front, l.y0(), l.z0(), l.y1(), l.x1(), 1, WHITE, light, overlay);
        faceY(pose, consumer, cloth, l.x0(), front, l.x1(), l.z0(), l.y0(), -1, WHITE, light, overlay);
        faceY(pose, consumer, cloth, l.x0(), front, l.x1(), l.z0(), l.y1(), 1, WHITE, light, overlay);
    }

    /**
     * The baffle board inside the frame: for each hole a ring from its opening out to the square it
     * stands in, with a wall through the board; the rest of the board filled round the squares.
     * Front and back faces, so the board reads through a clear casing too. Flat coloured.
     */
    private static void baffle(PoseStack.Pose pose, VertexConsumer consumer, Layout l, Hole[] holes,
                               int light, int overlay) {
        float front = l.baffleZ();
        float back = front + BAFFLE_THICKNESS;
        float rx0 = l.x0() + l.edge(), rx1 = l.x1() - l.edge();
        float ry0 = l.y0() + l.edge(), ry1 = l.y1() - l.edge();
        List<float[]> squares = new ArrayList<>();
        for (Hole hole : holes) {
            float half = hole.outerRadius();
            squares.add(new float[] {hole.x() - half, hole.y() - half, hole.x() + half, hole.y() + half});
            ring(pose, consumer, hole, front, back, light, overlay);
        }
        // Bands between every square's top and bottom; in each, the gaps between the squares.
        TreeSet<Float> cuts = new TreeSet<>(List.of(ry0, ry1));
        for (float[] square : squares) {
            if (square[1] > ry0 && square[1] < ry1) cuts.add(square[1]);
            if (square[3] > ry0 && square[3] < ry1) cuts.add(square[3]);
        }
        Float previous = null;
        for (Float cut : cuts) {
            if (previous != null) {
                fillBand(pose, consumer, rx0, rx1, previous, cut, squares, front, back, light, overlay);
            }
            previous = cut;
        }
    }

    private static void fillBand(PoseStack.Pose pose, VertexConsumer consumer, float rx0, float rx1,
                                 float ya, float yb, List<float[]> squares, float front, float back,
                                 int light, int overlay) {
        List<float[]> covered = new ArrayList<>();
        for (float[] square : squares) {
            if (square[1] < yb && square[3] > ya) {
                covered.add(new float[] {Math.max(square[0], rx0), Math.min(square[2], rx1)});
            }
        }
        covered.sort((a, b) -> Float.compare(a[0], b[0]));
        float x = rx0;
        for (float[] span : covered) {
            if (span[0] > x) board(pose, consumer, x, ya, span[0], yb, front, back, light, overlay);
            x = Math.max(x, span[1]);
        }
        if (x < rx1) board(pose, consumer, x, ya, rx1, yb, front, back, light, overlay);
    }

    /** A rectangle of board, front and back. */
    private static void board(PoseStack.Pose pose, VertexConsumer consumer, float x0, float y0, float x1, float y1,
                              float front, float back, int light, int overlay) {
        Mesh.emitQuad(pose, consumer, at(x0), at(y0), at(front), at(x0), at(y1), at(front),
                at(x1), at(y1), at(front), at(x1), at(y0), at(front), BAFFLE_RGB, 255, 0, 0, -1, light, overlay);
        Mesh.emitQuad(pose, consumer, at(x1), at(y0), at(back), at(x1), at(y1), at(back),
                at(x0), at(y1), at(back), at(x0), at(y0), at(back), BAFFLE_RGB, 255, 0, 0, 1, light, overlay);
    }

    /** A hole's ring of board from its opening to its square, and its wall through the board. */
    private static void ring(PoseStack.Pose pose, VertexConsumer consumer, Hole hole, float front, float back,
                             int light, int overlay) {
        float half = hole.outerRadius();
        for (int i = 0; i < HOLE_SEGMENTS; i++) {
            float a0 = (float) (Math.PI * 2.0 * i / HOLE_SEGMENTS);
            float a1 = (float) (Math.PI * 2.0 * (i + 1) / HOLE_SEGMENTS);
            Mesh.Point2 in0 = opening(hole, a0), in1 = opening(hole, a1);
            Mesh.Point2 out0 = onSquare(a0, half), out1 = onSquare(a1, half);
            float ix0 = hole.x() + in0.x(), iy0 = hole.y() + in0.y();
            float ix1 = hole.x() + in1.x(), iy1 = hole.y() + in1.y();
            float ox0 = hole.x() + out0.x(), oy0 = hole.y() + out0.y();
            float ox1 = hole.x() + out1.x(), oy1 = hole.y() + out1.y();
            // Angles grow anticlockwise seen from +z, so from the front (-z) the front ring winds
            // inner a1, outer a1, outer a0, inner a0.
            Mesh.emitQuad(pose, consumer, at(ix1), at(iy1), at(front), at(ox1), at(oy1), at(front),
                    at(ox0), at(oy0), at(front), at(ix0), at(iy0), at(front), BAFFLE_RGB, 255, 0, 0, -1, light, overlay);
            Mesh.emitQuad(pose, consumer, at(ix0), at(iy0), at(back), at(ox0), at(oy0), at(back),
                    at(ox1), at(oy1), at(back), at(ix1), at(iy1), at(back), BAFFLE_RGB, 255, 0, 0, 1, light, overlay);
            // The wall faces the hole's axis.
            float mid = (a0 + a1) * 0.5f;
            Mesh.emitQuad(pose, consumer, at(ix0), at(iy0), at(front), at(ix1), at(iy1), at(front),
                    at(ix1), at(iy1), at(back), at(ix0), at(iy0), at(back),
                    HOLE_WALL_RGB, 255, -Mth.cos(mid), -Mth.sin(mid), 0, light, overlay);
        }
    }

    /** A point of a hole's opening, from its centre: the woofer outline, or a circle. */
    private static Mesh.Point2 opening(Hole hole, float angle) {
        if (hole.woofer()) {
            return Mesh.roundedPoint(angle, hole.openingRadius());
        }
        return new Mesh.Point2(Mth.cos(angle) * hole.openingRadius(), Mth.sin(angle) * hole.openingRadius());
    }

    /** Where the ray at {@code angle} from the centre meets the square of half size {@code half}. */
    private static Mesh.Point2 onSquare(float angle, float half) {
        float c = Mth.cos(angle), s = Mth.sin(angle);
        float reach = half / Math.max(Math.abs(c), Math.abs(s));
        return new Mesh.Point2(c * reach, s * reach);
    }

    /** A face in the xy plane at depth {@code z}, facing {@code nz} (±1), textured by position. */
    private static void faceZ(PoseStack.Pose pose, VertexConsumer consumer, TextureAtlasSprite sprite,
                              float x0, float y0, float x1, float y1, float z, float nz, int rgb, int light, int overlay) {
        textured(pose, consumer, sprite, new float[] {x0, y0, z, x1, y0, z, x1, y1, z, x0, y1, z},
                new float[] {x0, y0, x1, y0, x1, y1, x0, y1}, 0, 0, nz, rgb, light, overlay);
    }

    /** A face in the zy plane at {@code x}, facing {@code nx} (±1), textured by position. */
    private static void faceX(PoseStack.Pose pose, VertexConsumer consumer, TextureAtlasSprite sprite,
                              float z0, float y0, float z1, float y1, float x, float nx, int rgb, int light, int overlay) {
        textured(pose, consumer, sprite, new float[] {x, y0, z0, x, y0, z1, x, y1, z1, x, y1, z0},
                new float[] {z0, y0, z1, y0, z1, y1, z0, y1}, nx, 0, 0, rgb, light, overlay);
    }

    /** A face in the xz plane at height {@code y}, facing {@code ny} (±1), textured by position. */
    private static void faceY(PoseStack.Pose pose, VertexConsumer consumer, TextureAtlasSprite sprite,
                              float x0, float z0, float x1, float z1, float y, float ny, int rgb, int light, int overlay) {
        textured(pose, consumer, sprite, new float[] {x0, y, z0, x1, y, z0, x1, y, z1, x0, y, z1},
                new float[] {x0, 16 - z0, x1, 16 - z0, x1, 16 - z1, x0, 16 - z1}, 0, ny, 0, rgb, light, overlay);
    }

    /**
     * One textured quad: corners in units, texture positions in units across the sprite (0..16,
     * v counted up, as a block face), wound to face the normal.
     */
    private static void textured(PoseStack.Pose pose, VertexConsumer consumer, TextureAtlasSprite sprite,
                                 float[] corners, float[] texture, float nx, float ny, float nz,
                                 int rgb, int light, int overlay) {
        float ax = corners[3] - corners[0], ay = corners[4] - corners[1], az = corners[5] - corners[2];
        float bx = corners[6] - corners[0], by = corners[7] - corners[1], bz = corners[8] - corners[2];
        float cx = ay * bz - az * by, cy = az * bx - ax * bz, cz = ax * by - ay * bx;
        boolean forward = cx * nx + cy * ny + cz * nz >= 0.0f;
        Vector3f normal = pose.transformNormal(nx, ny, nz, new Vector3f());
        for (int n = 0; n < 4; n++) {
            int i = forward ? n : 3 - n;
            float u = sprite.getU(Mth.clamp(texture[i * 2] / 16.0f, 0.0f, 1.0f));
            float v = sprite.getV(Mth.clamp(1.0f - texture[i * 2 + 1] / 16.0f, 0.0f, 1.0f));
            Mesh.addTintedVertex(consumer, pose, at(corners[i * 3]), at(corners[i * 3 + 1]), at(corners[i * 3 + 2]),
                    u, v, rgb, 255, normal.x(), normal.y(), normal.z(), light, overlay);
        }
    }
}
