package com.callaza.soundstage.client.render;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.block.ScreenBlock;
import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.client.video.ClientSubtitles;
import com.callaza.soundstage.client.video.ClientVideoReceivers;
import com.callaza.soundstage.client.video.NowPlayingCards;
import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.core.video.DisplayLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.resources.Identifier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.Camera;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import com.mojang.math.Axis;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.slf4j.LoggerFactory;

/**
 * Draws the picture a screen block is showing.
 *
 * <p>Each block of the wall draws its own piece: the picture is fitted (or filled) to
 * the whole display once, and every block draws the slice of it that lands on its own
 * cell, together with black backing, bezels on its outer edges and its casing.
 */
public class ScreenBlockEntityRenderer implements BlockEntityRenderer<ScreenBlockEntity, BlockEntityState<ScreenBlockEntity>> {

    private static final float DEPTH_UNITS = 1.0f;

    private static final float BEZEL_UNITS = 1.0f;

    /** A hair of extra depth on the bevels, so coplanar faces never z-fight. */
    private static final float BEZEL_DEPTH_EPSILON = 0.004f;

    /** Solid render type for the black face, the bevels and the casing. */
    private static final RenderType BEZEL_TYPE = SoundstageRenderTypes.entitySolid(TextureAtlas.LOCATION_BLOCKS);

    /** Colour of the casing behind and around the face. */
    private static final int CASING_RGB = 0x1E1E1E;

    /** Widens the view cone used by {@link #inView}. */
    private static final double VIEW_MARGIN = 1.1;

    /**
     * Half the diagonal of a block, so a block whose centre is just outside the view
     * cone still counts as in view.
     */
    private static final double CELL_RADIUS = 0.87;

    public ScreenBlockEntityRenderer(BlockEntityRendererProvider.Context context) {}

    public int getViewDistance() {
        return 96;
    }

    @Override
    public BlockEntityState<ScreenBlockEntity> createRenderState() {
        return new BlockEntityState<>();
    }

    /** Keeps the block entity and the partial tick in the render state. */
    @Override
    public void extractRenderState(ScreenBlockEntity blockEntity, BlockEntityState<ScreenBlockEntity> state,
                             float partialTicks, Vec3 cameraPosition, ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay) {
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTicks, cameraPosition, crumblingOverlay);
        state.blockEntity = blockEntity;
        state.partialTick = partialTicks;
    }

    @Override
    public void submit(BlockEntityState<ScreenBlockEntity> state, PoseStack poseStack,
                            SubmitNodeCollector nodeCollector, CameraRenderState camera) {
        // Nothing is drawn until the state has been filled with a block entity.
        if (state.blockEntity == null) return;
        GeometrySink sink = GeometrySinks.submit(poseStack, nodeCollector);
        OrderedSubmitNodeCollector ordered = nodeCollector.order(1);
        // Captions go to a later order: the box behind the line first, then the text.
        CaptionOut captions = (stack, pose, line, width) -> {
            ordered.submitCustomGeometry(stack, SoundstageRenderTypes.textBackground(),
                    (pose2, consumer) -> captionBox(pose2.pose(), consumer, width));
            // The line is written at the origin: renderCaption has already moved the stack to the
            // line's left end, so the box from captionBox and the text share one origin.
            ordered.submitText(stack, 0.0f, 0.0f, line, false, Font.DisplayMode.NORMAL,
                    15728880, 0xFFFF_FFFF, 0, 0);
        };
        draw(state.blockEntity, poseStack, sink, captions, state.lightCoords);
    }

    /**
     * Rough view-cone test for a block's centre against the camera, widened by
     * {@link #VIEW_MARGIN} and {@link #CELL_RADIUS}. With no camera yet, everything
     * counts as in view.
     */
    private static boolean inView(BlockPos blockPos) {
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.getMainCamera();
        if (camera == null) return true;
        Vec3 cam = camera.position();
        Vector3fc forward = camera.getLookVector();
        Vector3fc up = camera.getUpVector();
        Vector3fc left = camera.getLeftVector();
        double dx = blockPos.getX() + 0.5 - cam.x;
        double dy = blockPos.getY() + 0.5 - cam.y;
        double dz = blockPos.getZ() + 0.5 - cam.z;
        // Distance of the block centre along the view direction. A centre up to CELL_RADIUS behind
        // the camera plane still passes, since part of the block can lie in front of it.
        double depth = dx * forward.x() + dy * forward.y() + dz * forward.z();
        if (depth < -CELL_RADIUS) return false;
        double across = Math.abs(dx * left.x() + dy * left.y() + dz * left.z());
        double upward = Math.abs(dx * up.x() + dy * up.y() + dz * up.z());
        // Both window sizes are clamped to 1, so a zero-sized window never divides by zero.
        double aspect = (double) Math.max(1, mc.getWindow().getWidth())
                / Math.max(1, mc.getWindow().getHeight());
        // The configured angle is used as the full vertical angle, so half of it goes into the
        // tangent. At 70 degrees: tan(35°) = 0.700, widened to 0.770.
        double tanVertical = Math.tan(Math.toRadians(mc.options.fov().get()) / 2) * VIEW_MARGIN;
        // Centres behind the camera plane test against CELL_RADIUS alone. At depth 10 with the
        // 70-degree example, a centre may sit up to 8.57 blocks above or below; at a 16:9 aspect
        // (1.778), up to 14.56 blocks to either side.
        double reach = Math.max(depth, 0);
        return upward <= reach * tanVertical + CELL_RADIUS
                && across <= reach * tanVertical * aspect + CELL_RADIUS;
    }

    private void draw(ScreenBlockEntity blockEntity, PoseStack poseStack,
                      GeometrySink sink, CaptionOut captions, int packedLight) {
        BlockState blockState = blockEntity.getBlockState();
        // The facing property is read next, so anything that is not a ScreenBlock is skipped.
        if (!(blockState.getBlock() instanceof ScreenBlock)) return;

        Direction facing = blockState.getValue(ScreenBlock.FACING);
        DisplayLayout layout = blockEntity.getDisplayLayout();
        // With no layout, not even the black backing or the casing is drawn.
        if (layout == null) return;

        int col = layout.startCol();
        int row = layout.startRow();
        BlockPos receiverPos = blockEntity.getReceiverPos();
        // Live video only for blocks in view; otherwise, or with no video, the
        // now-playing card.
        ClientVideoReceivers.Frame frame = receiverPos != null
                && inView(blockEntity.getBlockPos())
                ? ClientVideoReceivers.present(receiverPos) : null;
        // A card is always fitted, never filled.
        boolean card = false;
        if (frame == null && receiverPos != null) {
            frame = NowPlayingCards.frame(receiverPos, layout.widthCells(), layout.heightCells());
            // card is true only when a card frame was actually produced, so FILL and captions stay
            // off for cards.
            card = frame != null;
        }
        ScreenBlockEntity.FitMode fitMode = ScreenBlockEntity.FitMode.FIT;
        // The fit mode comes from the anchor block, so every cell of a wall slices the same
        // picture. With no level or no anchor entity, FIT is used.
        if (blockEntity.getLevel() != null) {
            BlockPos anchorPos = ScreenBlockEntity.anchorPosition(blockEntity.getBlockPos(), facing,
                    layout);
            if (blockEntity.getLevel().getBlockEntity(anchorPos)
                    instanceof ScreenBlockEntity anchor) {
                fitMode = anchor.getFitMode();
            }
        }
        // One picture for the whole display, cut into per-cell slices.
        DisplayLayout.Slice slice = null;
        DisplayLayout.Rect picture = null;
        if (frame != null) {
            int videoW = frame.width();
            // Only the height used for fitting is doubled; the texture is unchanged. A 1920x1080
            // frame is fitted as 1920x2160.
            int videoH = RigStaging.fault("video-squash")
                    ? frame.height() * 2 : frame.height();
            picture = fitMode == ScreenBlockEntity.FitMode.FILL && !card
                    ? DisplayLayout.fill(videoW, videoH, layout.widthCells(), layout.heightCells())
                    : DisplayLayout.fit(videoW, videoH, layout.widthCells(), layout.heightCells());
            slice = DisplayLayout.slice(picture, col, row);
        }

        // A bezel on every edge with no neighbouring cell of the same display.
        boolean bezelLeft = !layout.contains(col - 1, row);
        boolean bezelRight = !layout.contains(col + 1, row);
        // Rows count upward: row - 1 is the cell below.
        boolean bezelBottom = !layout.contains(col, row - 1);
        boolean bezelTop = !layout.contains(col, row + 1);

        // Only the horizontal components of both directions are kept. corner() relies on this: the
        // face is always vertical, with v straight up.
        Direction right = facing.getCounterClockWise();
        int rx = right.getStepX(), rz = right.getStepZ();
        int fx = facing.getStepX(), fz = facing.getStepZ();
        // The picture plane lies 1/16 of a block in from the back. The bevels are 0.004 further
        // forward, at 0.0665.
        float depth = 0.5f * 0.125f;
        float bezelDepth = depth + BEZEL_DEPTH_EPSILON;
        float bezelWidth = 1.0f / 16.0f;
        // Every path from here reaches the pop at the end of the method; a return added below this
        // would leave the stack unbalanced.
        poseStack.pushPose();
        // corner() gives block-centred coordinates, so the pose is moved to the block centre
        // first.
        poseStack.translate(0.5, 0.5, 0.5);

        // Black backing, bevels and casing in one solid draw; the bevels sit slightly
        // in front of the picture's plane.
        DisplayLayout.Slice finalSlice = slice;
        sink.emit(BEZEL_TYPE, AtlasSprites.white((pose, consumer) -> {
            if (finalSlice == null) {
                // No picture: the whole face is black.
                blackQuad(pose, consumer, rx, rz, fx, fz, 0, 1, 0, 1, depth,
                        15728880);
            } else {
            // Black out the parts of the cell the picture does not cover.
            float left = (float) finalSlice.cellX();
            float edge = left + (float) finalSlice.cellWidth();
            float bottom = (float) finalSlice.cellY();
            float top = bottom + (float) finalSlice.cellHeight();
            if (left > 0) blackQuad(pose, consumer, rx, rz, fx, fz,
                    0, left, 0, 1, depth, 15728880);
            if (edge < 1) blackQuad(pose, consumer, rx, rz, fx, fz,
                    edge, 1, 0, 1, depth, 15728880);
            if (bottom > 0) blackQuad(pose, consumer, rx, rz, fx, fz,
                    left, edge, 0, bottom, depth, 15728880);
            if (top < 1) blackQuad(pose, consumer, rx, rz, fx, fz,
                    left, edge, top, 1, depth, 15728880);
            }
            if (bezelLeft || bezelRight || bezelBottom || bezelTop) {
                // x0..x1 is the span between the side bevels. The bottom and top bevels are cut to
                // it, so the corners are covered once.
                float x0 = bezelLeft ? bezelWidth : 0;
                float x1 = 1 - (bezelRight ? bezelWidth : 0);
                float y0 = bezelBottom ? bezelWidth : 0;
                float y1 = 1 - (bezelTop ? bezelWidth : 0);
                if (bezelLeft) blackQuad(pose, consumer, rx, rz, fx, fz,
                        0, x0, 0, 1, bezelDepth, packedLight);
                if (bezelRight) blackQuad(pose, consumer, rx, rz, fx, fz,
                        x1, 1, 0, 1, bezelDepth, packedLight);
                if (bezelBottom) blackQuad(pose, consumer, rx, rz, fx, fz,
                        x0, x1, 0, y0, bezelDepth, packedLight);
                if (bezelTop) blackQuad(pose, consumer, rx, rz, fx, fz,
                        x0, x1, y1, 1, bezelDepth, packedLight);
            }
            // Either flag leaves out the whole casing.
            if (!RigStaging.fault("video-no-back")
                    && !RigStaging.fault("video-no-back-lit")) {
                casing(pose, consumer, rx, rz, fx, fz,
                        bezelLeft, bezelRight, bezelBottom, bezelTop, bezelDepth, packedLight);
            }
        }));

        if (finalSlice != null) {
            // "video-no-back-lit" also draws the picture's back face.
            boolean bothFaces = RigStaging.fault("video-no-back-lit");
            // frame is never null here, because slice is only set when a frame exists.
            sink.emit(SoundstageRenderTypes.video(frame.texture()), (pose, consumer) -> {
                picture(pose, consumer, rx, rz, fx, fz, finalSlice, depth, false);
                if (bothFaces) {
                    picture(pose, consumer, rx, rz, fx, fz, finalSlice, depth, true);
                }
            });
            // The same slice, handed to the screen overlay when it is active.
            if (ScreenOverlay.active()) {
                recordOverlay(poseStack.last(), frame.texture(), rx, rz, fx, fz,
                        finalSlice, depth);
            }
        }

        // Captions are drawn once per display, by its anchor cell, and never on a card.
        if (frame != null && !card && col == layout.anchorCol() && row == layout.anchorRow()
                && SoundstageAppearance.showSubtitles()) {
            // receiverPos is not null here: a frame is only found when it is.
            String caption = ClientSubtitles.activeText(receiverPos, frame.ptsMillis());
            if (caption != null && !caption.isEmpty()) {
                // Measure the caption against the part of the picture that is
                // actually on the display.
                DisplayLayout.Rect visible = visiblePicture(picture, layout.widthCells(),
                        layout.heightCells());
                DisplayLayout.Rect area = layout.captionArea(visible);
                if (area != null && RigStaging.fault("caption-from-picture")) {
                    // The caption area's foot is raised to the visible picture's bottom while its
                    // top is kept. An area with y 0 and height 1 over a picture starting at 0.25
                    // becomes y 0.25, height 0.75.
                    double foot = Math.max(area.y(), visible.y());
                    area = new DisplayLayout.Rect(area.x(), foot, area.width(),
                            area.y() + area.height() - foot);
                }
                if (area != null) {
                    renderCaption(poseStack, captions, facing, visible, area,
                            col, row, depth, caption);
                }
                // Said once per receiver, since this runs every frame.
                if (CAPTION_ANNOUNCED.add(receiverPos)) {
                    LoggerFactory.getLogger("Soundstage")
                            .info(area != null
                            ? "Soundstage: drawing subtitles for receiver {} on its display."
                            : "Soundstage: a subtitle is due for receiver {}, but its display has no row to draw it on.",
                            receiverPos.toShortString());
                }
            }
        }
        poseStack.popPose();
    }

    /** Receivers whose subtitles have already been logged. */
    private static final Set<BlockPos> CAPTION_ANNOUNCED =
            ConcurrentHashMap.newKeySet();

    /** The part of the picture that lies on the display, clipped to its cells. */
    private static DisplayLayout.Rect visiblePicture(DisplayLayout.Rect picture, int widthCells, int heightCells) {
        double left = Math.max(picture.x(), 0);
        double bottom = Math.max(picture.y(), 0);
        double right = Math.min(picture.x() + picture.width(), widthCells);
        double top = Math.min(picture.y() + picture.height(), heightCells);
        return new DisplayLayout.Rect(left, bottom, right - left, top - bottom);
    }

    private static final Identifier SUBTITLE_FONT =
            Identifier.fromNamespaceAndPath("soundstage", "subtitle");
    private static final FontDescription SUBTITLE_FONT_STYLE =
            new FontDescription.Resource(SUBTITLE_FONT);

    // Caption box edges and line spacing, in font units.
    private static final float CAPTION_BOX_TOP = -0.5f; // half a unit of padding above the text
    /**
     * The box runs from -0.5 to 11.5, twelve units, which matches CAPTION_LINE_ADVANCE. Stacked
     * boxes therefore meet without overlapping.
     */
    private static final float CAPTION_BOX_BOTTOM = 11.5f;
    private static final float CAPTION_LINE_ADVANCE = 12f;
    // Where the bottom line stands, as a fraction of the picture's height up from the
    // caption area's bottom edge.
    private static final double CAPTION_BOTTOM_MARGIN = 0.07;
    private static final int CAPTION_COLOUR = 0xFFFFFFFF;
    private static final int CAPTION_BOX = 0xBF000000;

    /** How many caption lines fit on the picture's height at each subtitle size. */
    private static double captionLinesPerPicture() {
        return switch (SoundstageAppearance.subtitleSize()) {
            // On a picture 9 blocks tall, SMALL gives lines 0.5 blocks high.
            case SMALL -> 18;
            case MEDIUM -> 14;
            case LARGE -> 10;
        };
    }

    /** The caption box colour: translucent black, or opaque under "caption-box-opaque". */
    private static int captionBoxColour() {
        return RigStaging.fault("caption-box-opaque") ? 0xFF000000 : CAPTION_BOX;
    }

    /** The full-bright box behind one caption line, in font units. */
    static void captionBox(Matrix4f pose, VertexConsumer consumer, int width) {
        // The box starts one unit left of the text and ends at the line's measured width, pads
        // included.
        float x0 = -1, x1 = width, y0 = CAPTION_BOX_TOP, y1 = CAPTION_BOX_BOTTOM;
        // A small z offset from the text, so box and glyphs never z-fight.
        float z = -0.01f;
        int light = 15728880;
        int colour = captionBoxColour();
        consumer.addVertex(pose, x0, y1, z).setColor(colour).setLight(light);
        consumer.addVertex(pose, x1, y1, z).setColor(colour).setLight(light);
        consumer.addVertex(pose, x1, y0, z).setColor(colour).setLight(light);
        consumer.addVertex(pose, x0, y0, z).setColor(colour).setLight(light);
    }

    /**
     * The panel behind one caption line, for the screen overlay: {@link #captionBox} as a piece of
     * text, drawn before the line's glyphs. Its size comes from the line's width alone.
     */
    static TextRenderable captionBackground(Font font, int textWidth) {
        return new TextRenderable() {
            @Override
            public void render(Matrix4f pose, VertexConsumer consumer, int packedLight, boolean seeThrough) {
                captionBox(pose, consumer, textWidth);
            }

            @Override
            public RenderType renderType(Font.DisplayMode mode) {
                return SoundstageRenderTypes.textBackground();
            }
        };
    }

    /** How far in front of the picture the captions sit. */
    private static final float CAPTION_DEPTH_EPSILON = 0.008f;

    /** Where a caption line's pixels are written. */
    @FunctionalInterface
    private interface CaptionOut {

        void line(PoseStack stack, Matrix4f pose, FormattedCharSequence line, int width);
    }

    /**
     * Word-wraps a caption and draws up to three lines of it in the caption area,
     * bottom line first, in the level and/or on the screen overlay.
     */
    private static void renderCaption(PoseStack poseStack, CaptionOut captions, Direction facing,
                                      DisplayLayout.Rect picture, DisplayLayout.Rect area, int col, int row, float depth, String text) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        // Lines are never shorter than 0.06 blocks. For a picture 2.25 blocks tall at MEDIUM, a
        // line is 0.161 blocks.
        float lineHeightBlocks = (float) Math.max(0.06, picture.height() / captionLinesPerPicture());
        // scale is blocks per font unit, so a line of font.lineHeight units stands
        // lineHeightBlocks tall.
        float scale = lineHeightBlocks / font.lineHeight;
        // Wrapping width is 90% of the caption area, in font units, and never under 20.
        int maxWidthPx = Math.max(20, (int) ((area.width() * 0.9) / scale));

        List<FormattedCharSequence> lines = new ArrayList<>();
        for (var line : font.split(Component.literal(text)
                .withStyle(style -> style.withFont(SUBTITLE_FONT_STYLE)), maxWidthPx)) {
            // Each line gets a padding space at both ends. The width measured later includes these
            // spaces, so the box extends past the glyphs.
            lines.add(FormattedCharSequence.composite(PAD, line, PAD));
        }
        // Only the first three wrapped lines are kept; any text after them is dropped.
        int lineCount = Math.min(lines.size(), 3);
        if (lineCount == 0) return;

        poseStack.pushPose();
        float yaw = RigStaging.fault("caption-yaw-positive")
                ? facing.toYRot() : -facing.toYRot();
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));

        // Coordinates are relative to this block's centre. For an area at x 0 with width 4, seen
        // from column 0, the centre is 1.5.
        float xCenter = (float) (area.x() + area.width() / 2 - (col + 0.5));
        // After the y flip, font y grows downward. Adding the box bottom here puts the bottom
        // line's box edge at area.y plus the margin.
        float yBase = (float) (area.y() + picture.height() * CAPTION_BOTTOM_MARGIN
                - (row + 0.5)) + CAPTION_BOX_BOTTOM * scale;
        // depth - 0.5 is the picture plane in block-centred coordinates, as in corner(). The
        // epsilon puts the caption in front of it.
        float z = depth - 0.5f + CAPTION_DEPTH_EPSILON;

        poseStack.translate(xCenter, yBase, z);
        // Negative y turns the font's downward y into world up.
        poseStack.scale(scale, -scale, scale);
        boolean overlay = ScreenOverlay.active();
        boolean inLevel = !ScreenOverlay.ownsCaptions()
                || RigStaging.fault("caption-in-level-under-pack");
        for (int i = 0; i < lineCount; i++) {
            var line = lines.get(lineCount - 1 - i);
            int width = font.width(line);
            poseStack.pushPose();
            // The line is centred on xCenter, and each earlier line moves up one advance of 12
            // font units.
            poseStack.translate(-width / 2f, -(i * CAPTION_LINE_ADVANCE), 0);
            var entry = poseStack.last();
            Matrix4f lineMatrix = entry.pose();
            if (inLevel) captions.line(poseStack, lineMatrix, line, width);
            // The overlay gets its own copy of the matrix, because this stack entry is popped and
            // reused for the next line.
            if (overlay) ScreenOverlay.recordCaption(
                    new Matrix4f(lineMatrix), line, CAPTION_COLOUR, CAPTION_BOX);
            poseStack.popPose();
        }
        poseStack.popPose();
    }

    /** A space in the subtitle font, put at both ends of each caption line. */
    private static final FormattedCharSequence PAD = Component.literal(" ")
            .withStyle(style -> style.withFont(SUBTITLE_FONT_STYLE)).getVisualOrderText();

    /** A point in block-local coordinates, centred on the block. */
    private record Corner(float x, float y, float z) {}

    /**
     * Maps face coordinates (u across the block, v up, depth from the back towards the
     * facing) to block-local coordinates centred on the block.
     */
    private static Corner corner(int rx, int rz, int fx, int fz, float u, float v, float depth) {
        // For example, with rx=1, rz=0, fx=0, fz=1, the point u=1, v=0, depth=0.0625 maps to (0.5,
        // -0.5, -0.4375).
        float half = 0.5f;
        float x = rx * (u - half) + fx * (depth - half);
        float y = v - half;
        float z = rz * (u - half) + fz * (depth - half);
        return new Corner(x, y, z);
    }

    /** One black quad on the face plane at the given depth. */
    private static void blackQuad(PoseStack.Pose pose, VertexConsumer consumer,
                                  int rx, int rz, int fx, int fz,
                                  float u0, float u1, float v0, float v1, float depth, int light) {
        Corner a = corner(rx, rz, fx, fz, u0, v0, depth);
        Corner b = corner(rx, rz, fx, fz, u1, v0, depth);
        Corner c = corner(rx, rz, fx, fz, u1, v1, depth);
        Corner d = corner(rx, rz, fx, fz, u0, v1, depth);
        // The quad is black, with its normal along the facing.
        Mesh.emitQuad(pose, consumer,
                a.x(), a.y(), a.z(), b.x(), b.y(), b.z(),
                c.x(), c.y(), c.z(), d.x(), d.y(), d.z(),
                0, 255, fx, 0, fz, light, OverlayTexture.NO_OVERLAY);
    }

    /**
     * The receiver's casing: always the back, and a side on each edge that has a
     * bezel, reaching from the back up to the bezel's depth.
     */
    private static void casing(PoseStack.Pose pose, VertexConsumer consumer,
                               int rx, int rz, int fx, int fz,
                               boolean left, boolean right, boolean bottom, boolean top, float front, int light) {
        // Back.
        casingQuad(pose, consumer, rx, rz, fx, fz,
                0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0, -fx, 0, -fz, light);
        // Side quads run from the back (0) to front, the bevels' depth, with their normals
        // pointing outward.
        if (left) {
            casingQuad(pose, consumer, rx, rz, fx, fz,
                    0, 0, 0, 0, 0, front, 0, 1, front, 0, 1, 0, -rx, 0, -rz, light);
        }
        if (right) {
            casingQuad(pose, consumer, rx, rz, fx, fz,
                    1, 0, 0, 1, 1, 0, 1, 1, front, 1, 0, front, rx, 0, rz, light);
        }
        if (bottom) {
            casingQuad(pose, consumer, rx, rz, fx, fz,
                    0, 0, 0, 1, 0, 0, 1, 0, front, 0, 0, front, 0, -1, 0, light);
        }
        if (top) {
            casingQuad(pose, consumer, rx, rz, fx, fz,
                    0, 1, 0, 0, 1, front, 1, 1, front, 1, 1, 0, 0, 1, 0, light);
        }
    }

    /** One casing quad in {@link #CASING_RGB}. */
    private static void casingQuad(PoseStack.Pose pose, VertexConsumer consumer,
                                   int rx, int rz, int fx, int fz,
                                   float u0, float v0, float w0,
                                   float u1, float v1, float w1,
                                   float u2, float v2, float w2,
                                   float u3, float v3, float w3,
                                   int nx, int ny, int nz, int light) {
        Corner a = corner(rx, rz, fx, fz, u0, v0, w0);
        Corner b = corner(rx, rz, fx, fz, u1, v1, w1);
        Corner c = corner(rx, rz, fx, fz, u2, v2, w2);
        Corner d = corner(rx, rz, fx, fz, u3, v3, w3);
        Mesh.emitQuad(pose, consumer,
                a.x(), a.y(), a.z(), b.x(), b.y(), b.z(),
                c.x(), c.y(), c.z(), d.x(), d.y(), d.z(),
                CASING_RGB, 255, nx, ny, nz, light, OverlayTexture.NO_OVERLAY);
    }

    /**
     * Records this block's slice of the picture for the screen overlay: the four
     * corners transformed by the pose, and their texture coordinates.
     */
    private static void recordOverlay(PoseStack.Pose pose, Identifier texture,
                                      int rx, int rz, int fx, int fz, DisplayLayout.Slice slice, float depth) {
        // Positions are turned into the pose's space here, since the overlay receives plain
        // coordinates.
        float u0 = (float) slice.cellX(), u1 = u0 + (float) slice.cellWidth();
        float v0 = (float) slice.cellY(), v1 = v0 + (float) slice.cellHeight();
        float su0 = (float) slice.u0(), sv0 = (float) slice.v0();
        float su1 = (float) slice.u1(), sv1 = (float) slice.v1();
        // The corners go in the same order as picture(): bottom-left, bottom-right, top-right,
        // top-left.
        Corner[] corners = {
                corner(rx, rz, fx, fz, u0, v0, depth),
                corner(rx, rz, fx, fz, u1, v0, depth),
                corner(rx, rz, fx, fz, u1, v1, depth),
                corner(rx, rz, fx, fz, u0, v1, depth),
        };
        float[] xyz = new float[12];
        Vector3f probe = new Vector3f();
        for (int i = 0; i < 4; i++) {
            pose.pose().transformPosition(corners[i].x(), corners[i].y(), corners[i].z(), probe);
            xyz[i * 3] = probe.x();
            xyz[i * 3 + 1] = probe.y();
            xyz[i * 3 + 2] = probe.z();
        }
        // Bottom corners take sv1 and top corners sv0, because texture v runs opposite to face v.
        ScreenOverlay.record(texture, xyz,
                new float[]{su0, sv1, su1, sv1, su1, sv0, su0, sv0});
    }

    private static void picture(PoseStack.Pose pose, VertexConsumer consumer,
                                int rx, int rz, int fx, int fz, DisplayLayout.Slice slice, float depth) {
        picture(pose, consumer, rx, rz, fx, fz, slice, depth, false);
    }

    private static void picture(PoseStack.Pose pose, VertexConsumer consumer,
                                int rx, int rz, int fx, int fz, DisplayLayout.Slice slice, float depth,
                                boolean reverse) {
        float u0 = (float) slice.cellX();
        float u1 = u0 + (float) slice.cellWidth();
        float v0 = (float) slice.cellY();
        float v1 = v0 + (float) slice.cellHeight();
        float su0 = (float) slice.u0();
        float sv0 = (float) slice.v0();
        float su1 = (float) slice.u1();
        float sv1 = (float) slice.v1();

        Corner a = corner(rx, rz, fx, fz, u0, v0, depth);
        Corner b = corner(rx, rz, fx, fz, u1, v0, depth);
        Corner c = corner(rx, rz, fx, fz, u1, v1, depth);
        Corner d = corner(rx, rz, fx, fz, u0, v1, depth);

        // The reversed face points its normal backward.
        int nx = reverse ? -fx : fx;
        int nz = reverse ? -fz : fz;
        Vector3f transformedNormal = pose.transformNormal(nx, 0, nz, new Vector3f());
        int overlay = OverlayTexture.NO_OVERLAY;
        int light = 15728880;
        // The reversed face winds the other way, so it is visible from behind.
        if (!reverse) {
            Mesh.addTintedVertex(consumer, pose, a.x(), a.y(), a.z(), su0, sv1,
                    0xFFFFFF, 255, transformedNormal.x(), transformedNormal.y(), transformedNormal.z(), light, overlay);
            Mesh.addTintedVertex(consumer, pose, b.x(), b.y(), b.z(), su1, sv1,
                    0xFFFFFF, 255, transformedNormal.x(), transformedNormal.y(), transformedNormal.z(), light, overlay);
            Mesh.addTintedVertex(consumer, pose, c.x(), c.y(), c.z(), su1, sv0,
                    0xFFFFFF, 255, transformedNormal.x(), transformedNormal.y(), transformedNormal.z(), light, overlay);
            Mesh.addTintedVertex(consumer, pose, d.x(), d.y(), d.z(), su0, sv0,
                    0xFFFFFF, 255, transformedNormal.x(), transformedNormal.y(), transformedNormal.z(), light, overlay);
        } else {
            Mesh.addTintedVertex(consumer, pose, a.x(), a.y(), a.z(), su0, sv1,
                    0xFFFFFF, 255, transformedNormal.x(), transformedNormal.y(), transformedNormal.z(), light, overlay);
            Mesh.addTintedVertex(consumer, pose, d.x(), d.y(), d.z(), su0, sv0,
                    0xFFFFFF, 255, transformedNormal.x(), transformedNormal.y(), transformedNormal.z(), light, overlay);
            Mesh.addTintedVertex(consumer, pose, c.x(), c.y(), c.z(), su1, sv0,
                    0xFFFFFF, 255, transformedNormal.x(), transformedNormal.y(), transformedNormal.z(), light, overlay);
            Mesh.addTintedVertex(consumer, pose, b.x(), b.y(), b.z(), su1, sv1,
                    0xFFFFFF, 255, transformedNormal.x(), transformedNormal.y(), transformedNormal.z(), light, overlay);
        }
    }
}
