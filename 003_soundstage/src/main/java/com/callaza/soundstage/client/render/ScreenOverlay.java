package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4597;
import net.minecraft.class_5481;

import org.joml.Matrix4f;

/**
 * Pictures and captions are queued while screens render and drawn in one batch by drawAfterLevel.
 * The queues are static lists with no locking, shared by every caller.
 */
public final class ScreenOverlay {
    /** One queued picture: its texture, the quad's four corners and their UVs. */
    private record Picture(class_2960 texture, float[] xyz, float[] uv) {}

    /** One queued caption: the text, its colors, and the matrix it is drawn with. */
    private record Caption(
        Matrix4f matrix, class_5481 text, int color, int background) {}

    private static final List<Caption> PENDING_CAPTIONS = new ArrayList<>();

    private ScreenOverlay() {}

    /** Maximum entries buffered between two draws; beyond it the buffer
     * resets instead of growing without bound. */
    private static final int MAX_PENDING = 4096;

    private static final List<Picture> PENDING = new ArrayList<>();

    private static long draws;

    private static long captionDraws;

    /**
     * Whether screens should queue their pictures here: the overlay program
     * is in use, a shader pack is on, and the shadow pass is not running.
     */
    public static boolean active() {
        return SoundstageRenderTypes.videoProgramInUse()
                   == SoundstageRenderTypes.VideoProgram.OVERLAY
               && IrisCompat.isShaderPackInUse()
               && !IrisCompat.isRenderingShadows();
    }

    /**
     * Whether captions are drawn by this overlay: the overlay program is in
     * use and a shader pack is on.
     */
    public static boolean ownsCaptions() {
        return SoundstageRenderTypes.videoProgramInUse()
               == SoundstageRenderTypes.VideoProgram.OVERLAY
               && IrisCompat.isShaderPackInUse();
    }

    /** Number of pictures drawn so far. */
    public static long draws() {
        return draws;
    }

    /** Number of captions drawn so far. */
    public static long captionDraws() {
        return captionDraws;
    }

    /** Queue one picture for {@link #drawAfterLevel}. */
    static void record(class_2960 texture, float[] xyz, float[] uv) {
        // At MAX_PENDING the whole queue is dropped, not just its oldest entry. If drawAfterLevel
        // stops being called, memory stays bounded at 4096 entries per queue.
        if (PENDING.size() >= MAX_PENDING) {
            PENDING.clear();
        }
        PENDING.add(new Picture(texture, xyz, uv));
    }

    /** Queue one caption for {@link #drawAfterLevel}. */
    static void recordCaption(Matrix4f matrix, class_5481 text,
                              int color, int background) {
        if (PENDING_CAPTIONS.size() >= MAX_PENDING) {
            PENDING_CAPTIONS.clear();
        }
        PENDING_CAPTIONS.add(new Caption(matrix, text, color, background));
    }

    /**
     * Draw the queued pictures and captions with the given model-view matrix,
     * then clear both queues.
     */
    public static void drawAfterLevel(Matrix4f modelView,
                                      Matrix4f projection) {
        if (PENDING.isEmpty() && PENDING_CAPTIONS.isEmpty()) {
            return;
        }
        class_310 mc = class_310.method_1551();
        // This push comes before the try so the finally always pops exactly what was pushed. The
        // early return above skips both the push and the pop.
        RenderSystem.getModelViewStack().pushMatrix();
        try {
            // The level's model-view matrix replaces the stack's top for these draws.
            RenderSystem.getModelViewStack().set(modelView);
            for (Picture p : PENDING) {
                class_287 b =
                    class_289.method_1348().method_60827(
                        VertexFormat.class_5596.field_27382,
                        class_290.field_1585);
                float[] xyz = p.xyz(), uv = p.uv();
                // xyz packs four corners of three floats and uv four pairs of two, 12 and 8
                // values. Corner 2 reads xyz[6..8] and uv[4..5]. Shorter arrays throw partway
                // through the batch.
                for (int v = 0; v < 4; v++) {
                    b.method_22912(xyz[v * 3], xyz[v * 3 + 1], xyz[v * 3 + 2])
                        .method_22913(uv[v * 2], uv[v * 2 + 1]);
                }
                SoundstageRenderTypes.screenOverlay(p.texture()).method_60895(b.method_60800());
                draws++;
            }
            if (!PENDING_CAPTIONS.isEmpty()) {
                // Each caption: its background box, then its text; one flush at the end.
                class_4597.class_4598 text =
                    mc.method_22940().method_23000();
                for (Caption c : PENDING_CAPTIONS) {
                    ScreenBlockEntityRenderer.captionBox(
                        c.matrix(),
                        text.method_73477(SoundstageRenderTypes.textBackground()),
                        mc.field_1772.method_30880(c.text()));
                    mc.field_1772.method_22942(c.text(), 0, 0,
                        c.color(), false, c.matrix(), text,
                        class_327.class_6415.field_33993, 0, 0xF000F0);
                }
                text.method_22993();
                // This is counted only after the flush returns, adding one per queued caption.
                captionDraws += PENDING_CAPTIONS.size();
            }
        } finally {
            // Both queues are cleared even when a draw throws, so a failing entry is not replayed
            // next frame.
            PENDING.clear();
            PENDING_CAPTIONS.clear();
            RenderSystem.getModelViewStack().popMatrix();
        }
    }
}
