/*
 * Renders every speaker block entity on the client. draw rotates the pose about the block center
 * and samples playback for the current frame, clearing the woofer excursion when the camera is too
 * far away. It then hands the Party Box to PartyBoxRenderer and draws every other speaker from a
 * cabinet design chosen by block class. Cabinet geometry goes through the block entity's
 * renderCache: the whole cabinet is cached while idle, and only the non-moving parts are cached
 * while the woofers move. submit adapts the frame's collector into a GeometrySink, while drawItem
 * takes a sink from its caller; both reach the same draw path.
 */
package com.callaza.soundstage.client.render;

import com.callaza.soundstage.block.PartyBoxBlock;
import com.callaza.soundstage.block.PartyBoxBlockEntity;
import com.callaza.soundstage.block.speaker.AbstractSpeakerBlock;
import com.callaza.soundstage.block.speaker.CenterSpeakerBlock;
import com.callaza.soundstage.block.speaker.SatelliteSpeakerBlock;
import com.callaza.soundstage.block.speaker.SpeakerBlock;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.block.speaker.SubwooferBlock;
import com.callaza.soundstage.client.audio.AudioDecoder;
import com.callaza.soundstage.client.audio.ClientAudioReceiver;
import com.callaza.soundstage.client.audio.StreamingSoundInstance;
import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.registry.ModBlocks;

import java.util.Arrays;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.client.Camera;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import com.mojang.math.Axis;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;

import org.jetbrains.annotations.Nullable;

// Speaker cabinet renderer: one cabinet design per speaker variant (Speaker /
// Satellite / Center / Subwoofer), plus the Party Box which has its own model.
// The cabinet is turned by the ROTATION blockstate property and the block
// entity's yaw offset and pitch; the woofers move with the excursion sampled
// from the receiver's stream for this speaker.
public class SpeakerBlockEntityRenderer<T extends SpeakerBlockEntity> implements BlockEntityRenderer<T, BlockEntityState<T>> {
    // Frame window passed to the stream when reading the recent peak level.
    private static final int PEAK_HOLD_FRAMES = 12;

    /**
     * Because record equality compares array components by reference, two designs are equal only
     * when they share the same drivers array, which the static design constants below do. holes()
     * builds a fresh array on each call, with one hole per driver in driver order.
     */
    private record CabinetDesign(CabinetRenderer.Layout layout, DriverRenderer.Driver[] drivers) {
        CabinetRenderer.Hole[] holes() {
            return Arrays.stream(drivers).map(DriverRenderer.Driver::hole).toArray(CabinetRenderer.Hole[]::new);
        }
    }

    /**
     * Shorthands that fix the driver kind, so the design tables below read as position and size
     * only.
     */
    private static DriverRenderer.Driver woofer(float x, float y, float size) {
        return new DriverRenderer.Driver(DriverRenderer.Kind.WOOFER, x, y, size);
    }

    private static DriverRenderer.Driver tweeter(float x, float y, float size) {
        return new DriverRenderer.Driver(DriverRenderer.Kind.TWEETER, x, y, size);
    }

    private static final CabinetDesign SPEAKER_DESIGN = new CabinetDesign(
        new CabinetRenderer.Layout(1f, 0f, 4f, 15f, 16f, 14f, 1f, 0.625f, 0.6f),
        new DriverRenderer.Driver[] { tweeter(8f, 13f, 1.8f), woofer(8f, 6f, 9.5f) }
    );

    private static final CabinetDesign SATELLITE_DESIGN = new CabinetDesign(
        new CabinetRenderer.Layout(4f, 0f, 4f, 12f, 12f, 14f, 1f, 0.5f, 0.6f),
        new DriverRenderer.Driver[] { tweeter(8f, 9f, 1.35f), woofer(8f, 4.2f, 5.2f) }
    );

    /**
     * The two woofers sit symmetrically about the centered tweeter: 8 - 4.45 = 3.55 and 11.55 - 8
     * = 3.55.
     */
    private static final CabinetDesign CENTER_DESIGN = new CabinetDesign(
        new CabinetRenderer.Layout(1f, 0f, 4f, 15f, 8f, 14f, 1f, 0.5f, 0.6f),
        new DriverRenderer.Driver[] {
            woofer(4.45f, 4f, 4.5f), tweeter(8f, 4f, 1.2f), woofer(11.55f, 4f, 4.5f)
        }
    );

    /**
     * This design has a single woofer and no tweeter, so the tweeter pass in renderCabinetStatic
     * emits nothing for it.
     */
    private static final CabinetDesign SUBWOOFER_DESIGN = new CabinetDesign(
        new CabinetRenderer.Layout(0f, 0f, 1.2f, 16f, 16f, 16f, 1f, 0.625f, 1.2f),
        new DriverRenderer.Driver[] { woofer(8f, 8f, 13.5f) }
    );

    // Beyond these distances the woofers are drawn at rest.
    private static final double ANIMATION_RANGE = 8.0;
    /**
     * These squared values (8² = 64, 16² = 256) are what restIfTooFarToRead compares against
     * squared distance, which avoids a square root; change each one together with its unsquared
     * partner.
     */
    private static final double ANIMATION_RANGE_SQR = 64.0;
    private static final double SUB_ANIMATION_RANGE = 16.0;
    private static final double SUB_ANIMATION_RANGE_SQR = 256.0;

    /**
     * Takes the smallest woofer clearance across the four cabinet designs and the Party Box model.
     * A set of drivers with no woofers contributes Float.MAX_VALUE, so it never lowers the result.
     */
    public static float minimumGrilleClearance() {
        float minimum = Float.MAX_VALUE;
        for (CabinetDesign design : new CabinetDesign[]{SPEAKER_DESIGN, SATELLITE_DESIGN, CENTER_DESIGN, SUBWOOFER_DESIGN}) {
            minimum = Math.min(minimum, clearance(design.layout(), design.drivers()));
        }
        return Math.min(minimum, clearance(PartyBoxRenderer.SLAB, PartyBoxRenderer.DRIVERS));
    }

    /**
     * For each woofer, the cone front is baffleZ minus coneReachUnits(size), and the clearance is
     * that front minus grilleFrontZ. Tweeters are skipped, and the minimum over the woofers is
     * returned.
     */
    private static float clearance(CabinetRenderer.Layout layout, DriverRenderer.Driver[] drivers) {
        float minimum = Float.MAX_VALUE;
        for (DriverRenderer.Driver driver : drivers) {
            if (driver.kind() != DriverRenderer.Kind.WOOFER) continue;
            float coneFront = layout.baffleZ() - WooferRenderer.coneReachUnits(driver.size());
            minimum = Math.min(minimum, coneFront - layout.grilleFrontZ());
        }
        return minimum;
    }

    // Cache keys: the idle key covers the whole cabinet at rest, the static key only the non-moving parts.
    private record CabinetStaticKey(CabinetDesign design, SpeakerFinish finish, boolean grille, int packedLight, int packedOverlay) {}
    /**
     * Both key records have identical components, but record equality also requires the same type.
     * An idle entry and a static entry built from the same values therefore never match each other
     * in renderCache.
     */
    private record CabinetIdleKey(CabinetDesign design, SpeakerFinish finish, boolean grille, int packedLight, int packedOverlay) {}

    /**
     * SpeakerBlock is tested last, so a block that passes an earlier, more specific check gets
     * that design. Any other block, such as the Party Box, yields null.
     */
    private static CabinetDesign designFor(BlockState state) {
        Block block = state.getBlock();
        if (block instanceof SubwooferBlock) return SUBWOOFER_DESIGN;
        if (block instanceof SatelliteSpeakerBlock) return SATELLITE_DESIGN;
        if (block instanceof CenterSpeakerBlock) return CENTER_DESIGN;
        if (block instanceof SpeakerBlock) return SPEAKER_DESIGN;
        return null;
    }

    public SpeakerBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public BlockEntityState<T> createRenderState() {
        return new BlockEntityState<>();
    }

    /**
     * The default extraction fills the shared fields, including lightCoords, which submit reads.
     * Only a reference to the live block entity is kept, so playback is sampled later, inside
     * submit, rather than here.
     */
    @Override
    public void extractRenderState(T blockEntity, BlockEntityState<T> state, float partialTick, Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingProperties) {
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTick, cameraPos, crumblingProperties);
        state.blockEntity = blockEntity;
        state.partialTick = partialTick;
    }

    @Override
    public void submit(BlockEntityState<T> state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cameraRenderState) {
        // A state that has not been filled by extraction has no block entity and draws nothing.
        if (state.blockEntity == null) return;
        draw((T) state.blockEntity, poseStack, GeometrySinks.submit(poseStack, collector), state.lightCoords, OverlayTexture.NO_OVERLAY);
    }

    /**
     * Used for item-style drawing, where the caller supplies its own sink, light and overlay
     * instead of the frame collector.
     */
    void drawItem(T blockEntity, PoseStack poseStack, GeometrySink sink, int packedLight, int packedOverlay) {
        draw(blockEntity, poseStack, sink, packedLight, packedOverlay);
    }

    private void draw(T blockEntity, PoseStack poseStack, GeometrySink sink, int packedLight, int packedOverlay) {

        // Only render while the block is actually a speaker block.
        BlockState state = blockEntity.getBlockState();
        // This check returns before pushPose, so an early exit leaves the pose stack balanced.
        if (!(state.getBlock() instanceof AbstractSpeakerBlock)) return;
        // 0x00F000F0 packs the maximum block light and sky light, 15 each shifted left by 4, which
        // gives full brightness.
        if (RenderPreview.wooferFullBright) packedLight = 0x00F000F0;

        poseStack.pushPose();
        poseStack.translate(0.5, 0.5, 0.5); // Origin to center

        // Yaw from the 16-step ROTATION property minus the entity's yaw offset, then pitch.
        int rotation = (Integer) state.getValue(AbstractSpeakerBlock.ROTATION);
        // Each ROTATION step is 22.5°. For example, rotation 4 with a yaw offset of 10 gives 90 -
        // 10 = 80°. Pitch is applied after yaw, so it tilts about the already-turned X axis, and
        // the surrounding translates keep both turns centered on the block.
        poseStack.mulPose(Axis.YP.rotationDegrees(rotation * 360f / 16f - blockEntity.getYawOffset()));
        poseStack.mulPose(Axis.XP.rotationDegrees(blockEntity.getPitch()));
        poseStack.translate(-0.5, -0.5, -0.5); // Center back to origin

        // Distance culling clears only the excursion, so the Party Box meters keep their level and
        // peak values even when the camera is far away.
        Playback playback = restIfTooFarToRead(blockEntity, state, playbackFor(blockEntity));
        boolean grille = state.getValue(AbstractSpeakerBlock.GRILLE);

        // The Party Box has its own model; the other speakers use the cabinet designs.
        if (blockEntity instanceof PartyBoxBlockEntity box && state.getBlock() instanceof PartyBoxBlock) {
            PartyBoxRenderer.render(box, grille,
                playback.excursion(), previewLevel(playback.level()), previewLevel(playback.peak()),
                poseStack, sink, packedLight, packedOverlay);
        } else {
            CabinetDesign design = designFor(state);
            // A speaker block that matches no design still gets its pose popped below and simply
            // draws nothing.
            if (design != null) {
                renderCabinet(design, blockEntity, grille, playback.excursion(), poseStack, sink, packedLight, packedOverlay);
            }
        }

        poseStack.popPose();
    }

    /** Playback state sampled once per frame. */
    private record Playback(float excursion, float level, float peak) {
        /**
         * A shared all-zero reading, used whenever no live or preview data applies.
         */
        static final Playback SILENT = new Playback(0f, 0f, 0f);
    }

    /** What is playing right now, as the cabinet should move it: excursion (signed, for
     * the woofer), level and recent peak. One lookup per frame; callers read all three. */
    private Playback playbackFor(T blockEntity) {
        // The preview flags take precedence in this order: a pinned rest pose beats a forced
        // excursion, and a forced excursion beats live stream data.
        if (RenderPreview.wooferPinnedAtRest) return Playback.SILENT; // preview: draw the rest pose
        Float forced = RenderPreview.speakerExcursion; // preview: show a fixed deflection
        if (forced != null) {
            // Level and peak mirror the clamped magnitude. For example, a forced 1.4 gives
            // excursion 1 with level and peak 1, and a forced -0.3 gives excursion -0.3 with level
            // and peak 0.3.
            float excursion = Mth.clamp(forced, -1f, 1f);
            float level = Math.abs(excursion);
            return new Playback(excursion, level, level);
        }
        if (blockEntity.getReceiverPos() == null) return Playback.SILENT; // not paired to a receiver
        ClientAudioReceiver receiver = AudioDecoder.getReceiver(blockEntity.getReceiverPos());
        if (receiver == null) return Playback.SILENT;
        StreamingSoundInstance stream = receiver.streams.get(blockEntity.getBlockPos());
        if (stream == null) return Playback.SILENT; // the receiver isn't streaming to this speaker
        // All three readings use the same audible sequence for this frame.
        double audible = receiver.audibleSequenceThisFrame();
        // Gain scales only the excursion, and it is applied before clamping. For example, a sample
        // of 0.4 at gain 3 gives 1.2, which is clamped to 1. Level and peak are not scaled.
        float gain = SoundstageAppearance.driverExcursionGain();
        return new Playback(
            Mth.clamp(stream.sampleExcursion(audible) * gain, -1f, 1f),
            Mth.clamp(stream.sampleLevel(audible), 0f, 1f),
            Mth.clamp(stream.peakLevel(audible, PEAK_HOLD_FRAMES), 0f, 1f));
    }

    // At rest the whole cabinet is cached; while moving only the static parts are cached
    // and the woofers are drawn every frame.
    private static void renderCabinet(CabinetDesign design,
                                      SpeakerBlockEntity speaker,
                                      boolean grilleUp,
                                      float excursion,
                                      PoseStack poseStack,
                                      GeometrySink sink,
                                      int packedLight,
                                      int packedOverlay) {
        poseStack.pushPose();
        poseStack.translate(0.5, 0.5, 0.5);
        SpeakerFinish finish = speaker.getFinish();
        // A transparent finish marks the woofer interior as visible, and the flag is passed to the
        // dynamic woofer pass.
        boolean interior = finish.isTransparent();

        CabinetRenderer.Layout layout = design.layout();
        // The test is for exact zero, so any nonzero excursion, however small, takes the uncached
        // woofer path. Zero arrives here from SILENT, the pinned preview, or distance culling.
        if (excursion == 0f) {
            // While at rest, the woofers are baked at zero excursion into the same cached entry as
            // the body.
            speaker.renderCache.render(
                new CabinetIdleKey(design, finish, grilleUp, packedLight, packedOverlay),
                poseStack,
                sink,
                (cachePose, collector) -> {
                    renderCabinetStatic(design, finish, grilleUp, cachePose, collector, packedLight, packedOverlay);
                    renderCabinetDrivers(design, 0f, interior, cachePose, collector, packedLight, packedOverlay);
                }
            );
        } else {
            speaker.renderCache.render(
                new CabinetStaticKey(design, finish, grilleUp, packedLight, packedOverlay),
                poseStack,
                sink,
                (cachePose, collector) -> renderCabinetStatic(design, finish, grilleUp, cachePose, collector, packedLight, packedOverlay)
            );
            // While moving, the woofers are drawn straight into the live pose and sink each frame,
            // outside the cache.
            renderCabinetDrivers(design, excursion, interior, poseStack, sink, packedLight, packedOverlay);
        }

        // The clear casing is drawn on every frame on both paths, after the cabinet contents, and
        // it is never cached.
        CabinetRenderer.renderClearCasing(layout, finish, sink, packedLight, packedOverlay);
        poseStack.popPose();
    }

    /**
     * Only woofers move, so tweeters are left to the static pass.
     */
    private static void renderCabinetDrivers(CabinetDesign design,
                                             float excursion,
                                             boolean interior,
                                             PoseStack poseStack,
                                             GeometrySink sink,
                                             int packedLight,
                                             int packedOverlay) {
        float baffleZ = design.layout().baffleZ();
        for (DriverRenderer.Driver driver : design.drivers()) {
            if (driver.kind() == DriverRenderer.Kind.WOOFER) {
                WooferRenderer.renderFrontDynamic(
                    excursion, driver.size(), driver.x(), driver.y(), baffleZ, interior,
                    poseStack, sink, packedLight, packedOverlay);
            }
        }
    }

    private static void renderCabinetStatic(CabinetDesign design,
                                            SpeakerFinish finish,
                                            boolean grilleUp,
                                            PoseStack poseStack,
                                            GeometrySink sink,
                                            int packedLight,
                                            int packedOverlay) {
        // The cabinet body is cut with one hole per driver, taken from design.holes().
        CabinetRenderer.render(design.layout(), finish, grilleUp, design.holes(), poseStack, sink, packedLight, packedOverlay);
        float baffleZ = design.layout().baffleZ();
        // All tweeters go into a single CUTOUT emission that uses the white sprite.
        sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, buffer) -> {
            for (DriverRenderer.Driver driver : design.drivers()) {
                if (driver.kind() == DriverRenderer.Kind.TWEETER) {
                    DriverRenderer.tweeter(driver, baffleZ, pose, buffer, packedLight, packedOverlay);
                }
            }
        }));
        // Each woofer's non-moving front parts are drawn here so they can be cached with the body.
        for (DriverRenderer.Driver driver : design.drivers()) {
            if (driver.kind() == DriverRenderer.Kind.WOOFER) {
                WooferRenderer.renderFrontStatic(
                    driver.size(), driver.x(), driver.y(), baffleZ,
                    finish.isTransparent(), poseStack, sink, packedLight, packedOverlay);
            }
        }
    }

    /**
     * A zero excursion skips the camera lookup, and a missing camera leaves the playback
     * unchanged.
     */
    private static Playback restIfTooFarToRead(SpeakerBlockEntity blockEntity, BlockState state, Playback playback) {
        if (playback.excursion() == 0f) return playback;
        boolean subwoofer = state.is(ModBlocks.SUBWOOFER_BLOCK.get());
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        if (camera == null) return playback;
        double range = subwoofer ? SUB_ANIMATION_RANGE_SQR : ANIMATION_RANGE_SQR;
        // Distance is measured to the block center. For example, at 9 blocks the squared distance
        // is 81: a regular speaker (81 > 64) rests, while a subwoofer (81 ≤ 256) keeps animating.
        return blockEntity.getBlockPos().distToCenterSqr(camera.position()) <= range
            ? playback : new Playback(0f, playback.level(), playback.peak());
    }

    /** Preview override for the meter level, clamped to 0..1; otherwise the measured level. */
    private static float previewLevel(float measured) {
        // With no preview value set, the measured level passes through unchanged.
        Float preview = RenderPreview.partyLevel;
        return preview == null ? measured : Mth.clamp(preview, 0f, 1f);
    }
}
