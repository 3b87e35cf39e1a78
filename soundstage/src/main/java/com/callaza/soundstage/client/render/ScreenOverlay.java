package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.commands.RenderPass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Collects the quads and captions the Screen block entity draws so they can be drawn onto the main
 * render target after the level, instead of inside the level pass.
 *
 * <p>Recorded pictures and captions are staged into one long-lived {@link StagedVertexBuffer} at
 * flush and drawn one render pass per staged draw.
 */
public final class ScreenOverlay {
    /**
     * xyz holds 4 vertices of 3 floats (12 values) and uv 4 pairs (8 values); drawAfterLevel reads
     * exactly that many.
     */
    private record Picture(Identifier texture, float[] xyz, float[] uv) {
    }

    // Captions carry their own transform matrix.
    private record Caption(Matrix4f matrix, FormattedCharSequence text,
                           int color, int background) {
    }

    private static final List<Caption> PENDING_CAPTIONS = new ArrayList<>();

    /**
     * Upper bound on one frame's deferred screens and captions; reaching it clears the list so it
     * cannot grow without limit when nothing flushes.
     */
    private static final int MAX_PENDING = 4096;

    private static final List<Picture> PENDING = new ArrayList<>();

    /**
     * Created lazily on the first flush that has something to draw, then reused every frame.
     */
    private static StagedVertexBuffer staged;

    private ScreenOverlay() {
    }

    /** True when a shaderpack is in use and its shadow pass is not running. */
    public static boolean active() {
        // Shadow passes are excluded, so deferred screens are only taken over outside the
        // shaderpack's shadow pass.
        return IrisCompat.isShaderPackInUse() && !IrisCompat.isRenderingShadows();
    }

    /** True when a shaderpack is in use. */
    public static boolean ownsCaptions() {
        return IrisCompat.isShaderPackInUse();
    }

    /** Picture layers are drawn in record order; caption glyphs are appended in that order too. */
    private static final List<RenderType> STAGED_TYPES = new ArrayList<>();
    /**
     * Parallel to STAGED_TYPES: index i of both lists belongs to the same staged draw.
     */
    private static final List<StagedVertexBuffer.Draw> STAGED_DRAWS = new ArrayList<>();

    /** The current caption's draws, keyed by glyph render type. */
    private static final Map<RenderType, StagedVertexBuffer.Draw> GLYPH_DRAWS = new HashMap<>();

    /**
     * Every call opens a new draw, so types repeat in the lists when a later caption or picture
     * reuses them.
     */
    private static StagedVertexBuffer.Draw stage(RenderType type) {
        StagedVertexBuffer.Draw draw = staged.appendDraw(
                type.format(), type.primitiveTopology());
        STAGED_TYPES.add(type);
        STAGED_DRAWS.add(draw);
        return draw;
    }

    /** Records one screen quad to draw with the next flush. */
    static void record(Identifier texture, float[] xyz, float[] uv) {
        // Reaching the cap drops the whole backlog, not only the oldest entry.
        if (PENDING.size() >= MAX_PENDING) {
            PENDING.clear();
        }
        PENDING.add(new Picture(texture, xyz, uv));
    }

    /** Records one caption (background panel then glyphs) to draw with the next flush. */
    static void recordCaption(
            Matrix4f matrix,
            FormattedCharSequence text,
            int color,
            int background
    ) {
        if (PENDING_CAPTIONS.size() >= MAX_PENDING) {
            PENDING_CAPTIONS.clear();
        }
        PENDING_CAPTIONS.add(new Caption(matrix, text, color, background));
    }

    /**
     * Draws the frame's recorded screen quads and captions under the given model-view matrix, with
     * captions in full brightness, then clears the pending state.
     */
    public static void drawAfterLevel(Matrix4f modelView, Matrix4f projection) {
        // Nothing recorded: return before creating the buffer or calling endFrame.
        if (PENDING.isEmpty() && PENDING_CAPTIONS.isEmpty()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (staged == null) {
            staged = new StagedVertexBuffer(() -> "Soundstage screen overlay", 65536);
        }

        // The given model-view replaces the stack's top for the duration, and the finally block
        // pops it.
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        stack.pushMatrix();
        try {
            stack.set(modelView);

            for (Picture picture : PENDING) {
                VertexConsumer consumer = staged.getVertexBuilder(
                        stage(SoundstageRenderTypes.screenOverlay(picture.texture())));
                float[] xyz = picture.xyz();
                float[] uv = picture.uv();
                // Four vertices per quad, in the order they were recorded.
                for (int i = 0; i < 4; i++) {
                    consumer.addVertex(xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2])
                            .setUv(uv[i * 2], uv[i * 2 + 1]);
                }
            }

            for (Caption caption : PENDING_CAPTIONS) {
                // Cleared per caption so that caption's glyphs get fresh draws staged after the
                // previous caption's, keeping captions in record order.
                GLYPH_DRAWS.clear();
                TextRenderable box = ScreenBlockEntityRenderer.captionBackground(
                        mc.font, mc.font.width(caption.text()));
                // Background panel first, so its draw is staged before the glyphs drawn over it.
                box.render(caption.matrix(), staged.getVertexBuilder(
                                GLYPH_DRAWS.computeIfAbsent(box.renderType(Font.DisplayMode.NORMAL),
                                        ScreenOverlay::stage)),
                        15728880, false);
                mc.font.prepareText(caption.text(), 0.0F, 0.0F, caption.color(), false, false, 0)
                        .visit(new Font.GlyphVisitor() {
                            public void acceptRenderable(TextRenderable glyph) {
                                RenderType type = glyph.renderType(Font.DisplayMode.NORMAL);
                                StagedVertexBuffer.Draw draw = GLYPH_DRAWS.computeIfAbsent(type,
                                        ScreenOverlay::stage);

                                glyph.render(caption.matrix(), staged.getVertexBuilder(draw),
                                        15728880, false);
                            }
                        });
            }

            staged.upload();
            for (int i = 0; i < STAGED_DRAWS.size(); i++) {
                // A draw with no execute info is skipped.
                StagedVertexBuffer.ExecuteInfo info = staged.getExecuteInfo(STAGED_DRAWS.get(i));
                if (info != null) {
                    RenderTarget target = mc.gameRenderer.mainRenderTarget();
                    // One render pass per draw on the main target, with depth only when the target
                    // has a depth texture.
                    try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                            () -> "Soundstage screen overlay",
                            target.getColorTextureView(),
                            Optional.empty(),
                            target.hasDepth() ? target.getDepthTextureView() : null,
                            OptionalDouble.empty()
                    )) {
                        RenderSystem.bindDefaultUniforms(pass);
                        STAGED_TYPES.get(i).prepare().drawFromBuffer(info, pass);
                    }
                }
            }
        } finally {
            // Runs even if drawing throws, so the next frame starts with empty lists and the
            // buffer's frame ended.
            STAGED_TYPES.clear();
            STAGED_DRAWS.clear();
            GLYPH_DRAWS.clear();

            staged.endFrame();
            PENDING.clear();
            PENDING_CAPTIONS.clear();
            stack.popMatrix();
        }
    }
}
