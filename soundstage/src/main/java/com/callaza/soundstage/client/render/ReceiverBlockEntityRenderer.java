package com.callaza.soundstage.client.render;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.block.ReceiverBlock;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.client.audio.AudioDecoder;
import com.callaza.soundstage.client.audio.ClientAudioReceiver;
import com.callaza.soundstage.core.KnobSweep;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.resources.Identifier;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import com.mojang.math.Axis;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * Renders the receiver: its block model and body shell, the front panel (transport buttons,
 * signal lamp, volume knob), two VU needles driven by the live {@code ClientAudioReceiver}
 * levels, and the glowing tubes.
 */
public class ReceiverBlockEntityRenderer
        implements BlockEntityRenderer<ReceiverBlockEntity, BlockEntityState<ReceiverBlockEntity>> {

    /** LED texture; the tube backlight is drawn with it. */
    private static final Identifier NEEDLE_TEXTURE =
            Identifier.fromNamespaceAndPath("soundstage", "textures/block/led.png");

    private static final float PX_PER_UNIT = 16.0f;

    /** Art-to-block mapping of the front face: art pixel (0, 0) sits at block units (15, 6),
        with 16 art pixels per unit. */
    private static final float FACE_HEIGHT_UNITS = 6.0f;
    private static final float FACE_ORIGIN_UNITS = 15.0f;

    // Panel geometry in art pixels, x increasing toward the block's left (see faceX): the two
    // VU meters, the button row and the volume knob.
    private static final float METER_W = 72.0f;
    private static final float METER_H = 56.0f;
    private static final float METER_Y = 14.0f;
    private static final float LEFT_METER_X = 16.0f;
    private static final float RIGHT_METER_X = 96.0f;
    private static final float DIAL_INSET = 3.0f;

    private static final float NEEDLE_RADIUS_PX = 34.0f;
    /** Needle angle at zero and at full level. */
    private static final float SWEEP_REST_DEG = -140.0f;
    private static final float SWEEP_FULL_DEG = -40.0f;

    private static final float NEEDLE_Z = at(0.90f);
    private static final float NEEDLE_WIDTH_PIVOT_PX = 2.4f;
    private static final float NEEDLE_WIDTH_TIP_PX = 1.0f;
    private static final int NEEDLE_R = 44;
    private static final int NEEDLE_G = 41;
    private static final int NEEDLE_B = 36;

    private static final float BUTTON_FIRST_X_PX = 30.0f;
    private static final float BUTTON_PITCH_PX = 16.0f;
    private static final float BUTTON_W_PX = 10.0f;
    private static final float BUTTON_TOP_PX = 74.0f;
    private static final float BUTTON_H_PX = 8.0f;

    private static final float KNOB_X_PX = 190.0f;
    private static final float KNOB_Y_PX = 44.0f;
    private static final float KNOB_RADIUS_PX = 17.0f;
    /** Front edge of the knob barrel, where the cap and indicator sit. */
    private static final float KNOB_FRONT_Z = at(0.20f);
    /** Back edge of the knob barrel. */
    private static final float KNOB_BACK_Z = at(1.00f);

    /** Texture of the tube glass pass. */
    private static final Identifier TUBE_TEXTURE =
            Identifier.fromNamespaceAndPath("soundstage", "textures/block/receiver_tube.png");
    /** Soft radial sprite used for all glow quads. */
    private static final Identifier HALO_TEXTURE =
            Identifier.fromNamespaceAndPath("soundstage", "textures/block/tube_halo.png");
    private static final Identifier GLOW_TEXTURE =
            Identifier.fromNamespaceAndPath("soundstage", "textures/block/led_glow.png");

    // The tubes' x centres in 1/16 block units, all on the z = 8 midline.
    private static final float[] TUBE_CENTERS_X = {4.0f, 7.0f, 10.0f, 13.0f};
    private static final float TUBE_CENTER_Z = 8.0f;
    /** Filament column the backlight spans, in 1/16 block units. */
    private static final float FILAMENT_RADIUS = 0.98f;
    private static final float FILAMENT_BOTTOM = 7.1f;
    private static final float FILAMENT_TOP = 11.1f;

    /** Light pool under each tube: half-size and height, in 1/16 block units. */
    private static final float POOL_HALF = 4.6f;
    private static final float POOL_HEIGHT = 6.74f;

    /** Brightness of the backlight, halo and pool relative to the tube glow. */
    private static final float BACKLIGHT_GAIN = 1.6f;
    private static final float HALO_GAIN = 0.75f;
    private static final float POOL_GAIN = 1.4f;
    /** Camera-facing halo card: half-size and centre height, in 1/16 block units. */
    private static final float HALO_HALF_WIDTH = 3.0f;
    private static final float HALO_HALF_HEIGHT = 4.2f;
    private static final float HALO_CENTER_Y = 9.4f;

    /** Glow colour, blended from warm orange to hot red by the receiver's tube redness. */
    private static final int GLOW_WARM_R = 255, GLOW_WARM_G = 148, GLOW_WARM_B = 58;
    private static final int GLOW_HOT_R = 255, GLOW_HOT_G = 62, GLOW_HOT_B = 34;

    private static final float FACE_Z = at(1.0f);
    /** Key travel out of the face: raised and pressed. */
    private static final float KEY_OUT_UNITS = 0.45f;
    private static final float KEY_IN_UNITS = 0.12f;

    private static float at(float z) { return CabinetRenderer.at(z); }

    private static float units(float controlSpace) { return controlSpace / PX_PER_UNIT; }

    private static float faceX(float px) {
        return at(FACE_ORIGIN_UNITS - px / PX_PER_UNIT);
    }

    private static float faceY(float px) {
        return at(FACE_HEIGHT_UNITS - px / PX_PER_UNIT);
    }

    private static float pxLength(float px) {
        return px / PX_PER_UNIT / PX_PER_UNIT;
    }

    /** Cached mesh of the front panel. */
    private static final StaticMesh PANEL_MESH = new StaticMesh(32);

    /** Everything the panel reads, so a change re-bakes it. */
    private record PanelKey(boolean playing, int loopMode, boolean shuffle, boolean locked,
                            boolean signal, int volume,
                            int light, int overlay) {}

    public ReceiverBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public BlockEntityState<ReceiverBlockEntity> createRenderState() {
        return new BlockEntityState<>();
    }

    @Override
    public void extractRenderState(ReceiverBlockEntity blockEntity, BlockEntityState<ReceiverBlockEntity> state,
                             float partialTick, Vec3 cameraPos,
                             ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTick, cameraPos, crumbling);
        // Stored so submit can draw from the state later.
        state.blockEntity = blockEntity;
        state.partialTick = partialTick;
    }

    @Override
    public void submit(BlockEntityState<ReceiverBlockEntity> state, PoseStack poseStack,
                            SubmitNodeCollector collector, CameraRenderState cameraRenderState) {
        // Nothing is drawn until extractRenderState has stored a block entity in the state.
        if (state.blockEntity == null) {
            return;
        }
        draw(state.blockEntity, state.partialTick, poseStack,
                GeometrySinks.submit(poseStack, collector), state.lightCoords,
                OverlayTexture.NO_OVERLAY, null);
    }

    /** Cache key of the static body shell. */
    private record ReceiverStaticKey(SpeakerFinish finish, int light, int overlay) {}

    /** Static body shell: the cheeks (unless the finish is transparent) and the chassis. */
    private static void renderReceiverStatic(SpeakerFinish finish,
                                             GeometrySink sink, int light, int overlay) {
        if (!finish.isTransparent()) {
            renderCheeks(finish, sink, light, overlay);
        }
        sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, buffer) ->
                AmplifierChassisRenderer.render(pose, buffer, light, overlay)));
    }

    /** The two side cheeks; drawn live for transparent finishes, otherwise baked with the shell. */
    private static void renderCheeks(SpeakerFinish finish,
                                     GeometrySink sink, int light, int overlay) {
        CabinetRenderer.renderWoodBox(finish, 0.0f, 0.0f, 1.0f,
                1.0f, 6.8f, 15.0f, sink, light, overlay);
        CabinetRenderer.renderWoodBox(finish, 15.0f, 0.0f, 1.0f,
                16.0f, 6.8f, 15.0f, sink, light, overlay);
    }

    void drawItem(ReceiverBlockEntity blockEntity, PoseStack poseStack, GeometrySink sink,
                  int packedLight, int packedOverlay) {
        // Items are drawn with partial tick 0; the receiver is still looked up by the block
        // entity's position.
        draw(blockEntity, 0.0f, poseStack, sink, packedLight, packedOverlay, null);
    }

    private void draw(ReceiverBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                      GeometrySink sink, int packedLight, int packedOverlay, @Nullable Object bufferSource) {
        BlockState state = blockEntity.getBlockState();
        // ROTATION is read from this state below, so any other block's state is skipped. The
        // return comes before the pose stack is touched, so the stack stays balanced.
        if (!(state.getBlock() instanceof ReceiverBlock)) {
            return;
        }

        poseStack.pushPose();
        // The yaw is applied about the block centre: offset by 0.5, rotate, then offset back.
        poseStack.translate(0.5, 0.5, 0.5);
        int rotation = state.getValue(ReceiverBlock.ROTATION);
        // Sixteen rotation steps of 22.5 degrees each; rotation 4, for example, gives a yaw of 90
        // degrees.
        float baseYaw = rotation * 360.0f / 16.0f;
        poseStack.mulPose(Axis.YP.rotationDegrees(baseYaw));
        poseStack.translate(-0.5, -0.5, -0.5);

        // The block model unrotated; the pose stack already carries the rotation.
        BlockState baseState = state.setValue(ReceiverBlock.ROTATION, 0);
        sink.emitBlockModel(SoundstageRenderTypes.cutoutBlock(), baseState,
                packedLight, packedOverlay);

        // With no receiver both levels stay 0, so the needles rest at SWEEP_REST_DEG.
        float left = 0.0f;
        float right = 0.0f;
        ClientAudioReceiver receiver = AudioDecoder.getReceiver(blockEntity.getBlockPos());
        if (receiver != null) {
            // Both channels are sampled at the same audible position so the two meters move
            // together. Clamping keeps each needle inside its sweep.
            double audible = receiver.audibleSequenceThisFrame();
            left = Mth.clamp(receiver.sampleLeftLevel(audible), 0.0f, 1.0f);
            right = Mth.clamp(receiver.sampleRightLevel(audible), 0.0f, 1.0f);
        }

        // This further 0.5 offset holds for every remaining pass below.
        poseStack.translate(0.5, 0.5, 0.5);

        // Static body shell, cached per finish, light and overlay.
        blockEntity.renderCache.render(
                new ReceiverStaticKey(blockEntity.getFinish(), packedLight, packedOverlay),
                poseStack, sink, (scratch, out) -> renderReceiverStatic(
                        blockEntity.getFinish(), out, packedLight, packedOverlay));
        // A transparent finish leaves its cheeks out of the cached shell, so they are emitted here
        // every frame. The shell key includes the finish, so changing the finish re-bakes the
        // shell.
        if (blockEntity.getFinish().isTransparent()) {
            renderCheeks(blockEntity.getFinish(), sink, packedLight, packedOverlay);
        }
        // The lambdas below can capture only effectively final locals, and left and right are
        // reassigned above, so their values are copied here.
        ClientAudioReceiver receiverRef = receiver;
        float leftLevel = left;
        float rightLevel = right;
        // Computed once so the cached panel and its key see the same lamp state. It is true while
        // the receiver's ring holds buffered audio.
        boolean signal = receiverRef != null && !receiverRef.ring.isEmpty();
        // The panel is cached per PanelKey; the needles are drawn live every frame.
        PANEL_MESH.render(new PanelKey(blockEntity.isPlaying(), blockEntity.getLoopMode(),
                        blockEntity.isShuffle(), blockEntity.isLocked(), signal,
                        shownVolume(blockEntity), packedLight, packedOverlay),
                poseStack, sink, (scratch, out) -> out.emit(AtlasSprites.CUTOUT,
                        AtlasSprites.white((pose, buffer) -> renderPanel(pose, buffer,
                                blockEntity, signal, packedLight, packedOverlay))));
        sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, buffer) -> {
            renderNeedle(pose, buffer, LEFT_METER_X, leftLevel, packedLight, packedOverlay);
            renderNeedle(pose, buffer, RIGHT_METER_X, rightLevel, packedLight, packedOverlay);
        }));
        // The glass is emitted exactly once, either before the glows or after them. All four
        // blended passes are skipped while they are suppressed.
        boolean blended = !RenderPreview.suppressBlendedPasses;
        // With a shader pack the tube glass draws before the glows, otherwise after them.
        boolean glassFirst = blended && glassUnderLight();
        if (glassFirst) {
            renderTubeGlass(poseStack, sink, packedLight, packedOverlay);
        }
        if (blended) {
            renderIndicatorGlow(poseStack, sink, blockEntity,
                    receiverRef != null && !receiverRef.ring.isEmpty(), packedOverlay);
            renderMeterBacklight(poseStack, sink, packedOverlay);
            renderTubeGlow(poseStack, sink, receiver, baseYaw, packedOverlay);
        }
        if (blended && !glassFirst) {
            renderTubeGlass(poseStack, sink, packedLight, packedOverlay);
        }
        poseStack.popPose();
    }

    /** Whether the tube glass draws before the glow passes: true while a shader pack is in use. */
    private static boolean glassUnderLight() {
        return IrisCompat.isShaderPackInUse();
    }

    /** The front panel: four transport buttons, the signal lamp and the volume knob. */
    private void renderPanel(PoseStack.Pose pose, VertexConsumer buffer,
                             ReceiverBlockEntity blockEntity, boolean signal,
                             int packedLight, int packedOverlay) {
        // The key order (0 play, 1 loop, 2 shuffle, 3 lock) must match litKeys in
        // renderIndicatorGlow, or the glows land on the wrong keys. Loop counts as on for any
        // nonzero mode.
        renderButton(pose, buffer, 0, blockEntity.isPlaying(), packedLight, packedOverlay);
        renderButton(pose, buffer, 1, blockEntity.getLoopMode() != 0, packedLight, packedOverlay);
        renderButton(pose, buffer, 2, blockEntity.isShuffle(), packedLight, packedOverlay);
        renderButton(pose, buffer, 3, blockEntity.isLocked(), packedLight, packedOverlay);
        renderSignalLamp(pose, buffer, signal, packedLight, packedOverlay);
        // Dividing by 200 maps volume 200 to 1.0 and 100 to 0.5. shownVolume also feeds PanelKey,
        // so the drawn knob and the cache key always agree.
        renderVolumeKnob(pose, buffer, shownVolume(blockEntity) / 200.0f, packedLight, packedOverlay);
    }

    /** One transport key in its recess, with a status LED; a pressed key sits deeper and
        lights its LED. */
    private void renderButton(PoseStack.Pose pose, VertexConsumer buffer, int button, boolean lit,
                              int packedLight, int packedOverlay) {
        // Keys sit 16 art pixels apart starting at x 30; key 3, for example, spans art x 78 to 88.
        float pxLeft = BUTTON_FIRST_X_PX + button * BUTTON_PITCH_PX;
        // The far art edge (pxLeft plus width) goes to x0 because faceX reverses art x.
        float x0 = faceX(pxLeft + BUTTON_W_PX);
        float x1 = faceX(pxLeft);
        float y0 = faceY(BUTTON_TOP_PX + BUTTON_H_PX);
        float y1 = faceY(BUTTON_TOP_PX);
        float z = FACE_Z;

        // The recess extends 1.2 art pixels beyond the key on every side. It sits 0.001 in front
        // of the face plane so the two surfaces do not fight.
        float slot = pxLength(1.2f);
        float faceU = 0.0f;
        float faceV = 0.0f;
        // The dark recess around the key.
        Mesh.emitQuad(pose, buffer, x0 - slot, y0 - slot, z - 0.001f,
                x0 - slot, y1 + slot, z - 0.001f,
                x1 + slot, y1 + slot, z - 0.001f,
                x1 + slot, y0 - slot, z - 0.001f,
                0x151618, 255, faceU, faceV, -1.0f, packedLight, packedOverlay);

        // A lit key is pressed in: its front stands KEY_IN_UNITS (0.12) out of the face instead of
        // KEY_OUT_UNITS (0.45), each divided by 16.
        float frontZ = z - units(lit ? KEY_IN_UNITS : KEY_OUT_UNITS);
        Mesh.emitBox(pose, buffer, x0, y0, frontZ, x1, y1, z, lit ? 0x5E6368 : 0x8C9197,
                packedLight, packedOverlay);
        // Inset face on the key front.
        float lipPx = pxLength(0.8f);
        // Each layer on the key front sits a little further out (inset face 0.001, LED 0.002), so
        // coplanar quads do not flicker.
        Mesh.emitQuad(pose, buffer, x0 + lipPx, y0 + lipPx, frontZ - 0.001f,
                x0 + lipPx, y1 - lipPx, frontZ - 0.001f,
                x1 - lipPx, y1 - lipPx, frontZ - 0.001f,
                x1 - lipPx, y0 + lipPx, frontZ - 0.001f,
                lit ? 0x9A9FA4 : 0xD6DADE, 255, faceU, faceV, -1.0f,
                packedLight, packedOverlay);

        // Status LED: dark by default, full-bright when the button's function is on.
        float lampX = (x0 + x1) / 2.0f;
        // The LED sits 2.2 art pixels below the key's top edge. renderIndicatorGlow uses the same
        // offset to centre its glow, so change both together.
        float lampY = y1 - pxLength(2.2f);
        float lampW = pxLength(1.6f);
        float lampH = pxLength(0.8f);
        float lampZ = frontZ - 0.002f;
        int ledR = lit ? 0x6CFF7A : 0x24402A;
        // 0xF000F0 is full-bright packed light, so a lit LED ignores world lighting while a dark
        // one takes the block's light.
        Mesh.emitQuad(pose, buffer, lampX - lampW, lampY - lampH, lampZ,
                lampX - lampW, lampY + lampH, lampZ,
                lampX + lampW, lampY + lampH, lampZ,
                lampX + lampW, lampY - lampH, lampZ,
                ledR, 255, faceU, faceV, -1.0f, lit ? 0xF000F0 : packedLight, packedOverlay);

    }

    /** Glow sprites for the lit keys, the volume knob's indicator and the signal lamp. */
    private void renderIndicatorGlow(PoseStack poseStack, GeometrySink sink,
                                     ReceiverBlockEntity blockEntity, boolean signal, int packedOverlay) {
        // A green glow over the LED of every key whose function is on.
        boolean[] litKeys = {
                blockEntity.isPlaying(),
                blockEntity.getLoopMode() != 0,
                blockEntity.isShuffle(),
                blockEntity.isLocked()
        };
        // Full-bright light keeps the glows at the same strength in the dark.
        int packedLight = 0x00F000F0;
        for (int button = 0; button < litKeys.length; button++) {
            if (!litKeys[button]) {
                continue;
            }
            float pxLeft = BUTTON_FIRST_X_PX + button * BUTTON_PITCH_PX;
            float cx = (faceX(pxLeft + BUTTON_W_PX) + faceX(pxLeft)) / 2.0f;
            float cy = faceY(BUTTON_TOP_PX) - pxLength(2.2f);
            // Glows go only to lit keys, and lit keys are always pressed in. The glow therefore
            // sits 0.004 in front of a pressed key's front, just past its LED at 0.002.
            float cz = FACE_Z - units(KEY_IN_UNITS) - 0.004f;
            poseStack.pushPose();
            poseStack.translate(cx, cy, cz);
            sink.emit(SoundstageRenderTypes.eyes(HALO_TEXTURE), (pose, buffer) ->
                    quad(pose, buffer, -pxLength(7.0f), pxLength(4.9f),
                            76, 200, 88, 255, packedLight, packedOverlay));
            poseStack.popPose();
        }

        // A green glow along the knob's indicator stripe.
        float[] sweep = KnobSweep.direction(
                shownVolume(blockEntity) / 200.0f);
        // The glow sits at 60% of the knob radius along the sweep direction, inside the stripe
        // drawn from 25% to 92%. Its y is negated the same way as the stripe's, so both follow one
        // direction.
        float glowCenterX = KNOB_X_PX + sweep[0] * KNOB_RADIUS_PX * 0.6f;
        float glowCenterY = KNOB_Y_PX - sweep[1] * KNOB_RADIUS_PX * 0.6f;
        float indClusterX = faceX(glowCenterX);
        float indClusterY = faceY(glowCenterY);
        poseStack.pushPose();
        // 0.008 in front of the knob face, ahead of the stripe at 0.004.
        poseStack.translate(indClusterX, indClusterY, KNOB_FRONT_Z - 0.008f);
        sink.emit(SoundstageRenderTypes.eyes(HALO_TEXTURE), (pose, buffer) ->
                quad(pose, buffer, -pxLength(7.0f), pxLength(7.0f),
                        58, 160, 70, 255, packedLight, packedOverlay));
        poseStack.popPose();

        // An amber glow over the signal lamp while audio is buffered.
        if (signal) {
            // Same art position (99, 78) and lens depth as renderSignalLamp; move them together.
            float lampClusterX = faceX(99.0f);
            float lampClusterY = faceY(78.0f);
            poseStack.pushPose();
            poseStack.translate(lampClusterX, lampClusterY, FACE_Z - units(0.25f) - 0.004f);
            sink.emit(SoundstageRenderTypes.eyes(HALO_TEXTURE), (pose, buffer) ->
                    quad(pose, buffer, -pxLength(9.099999f), pxLength(9.099999f),
                            224, 144, 48, 255, packedLight, packedOverlay));
            poseStack.popPose();
        }
    }

    /** A warm, dim wash behind each meter dial. */
    private void renderMeterBacklight(PoseStack poseStack, GeometrySink sink, int packedOverlay) {
        int packedLight = 0x00F000F0;
        for (float meterX : new float[]{LEFT_METER_X, RIGHT_METER_X}) {
            // Centred on each dial: the left dial's centre is art (52, 42), the right's (132, 42).
            float cx = faceX(meterX + METER_W / 2.0f);
            float cy = faceY(METER_Y + METER_H / 2.0f);
            poseStack.pushPose();
            poseStack.translate(cx, cy, METER_BACKLIGHT_Z);
            int lampR = 112;
            int lampG = 80;
            int lampB = 38;
            // The card reaches 0.62 of the dial's size each way from its centre, 124% of the dial
            // overall. The negative half-width mirrors it in x.
            sink.emit(SoundstageRenderTypes.eyes(HALO_TEXTURE), (pose, buffer) ->
                    quad(pose, buffer, -pxLength(METER_W * 0.62f), pxLength(METER_H * 0.62f),
                            lampR, lampG, lampB, 255, packedLight, packedOverlay));
            poseStack.popPose();
        }
    }

    /** Depth of the meter backlight, just in front of the panel face. */
    private static final float METER_BACKLIGHT_Z = at(0.96f);

    /** Meter backlight colour. */
    private static final int METER_LAMP_R = 112;
    private static final int METER_LAMP_G = 80;
    private static final int METER_LAMP_B = 38;

    /** Half-size, in art pixels, of the glow sprite over each key LED. */
    private static final float INDICATOR_GLOW_PX = 7.0f;

    /** The signal lamp: bezel, lens and highlight, lit while audio is buffered. */
    private void renderSignalLamp(PoseStack.Pose pose, VertexConsumer buffer, boolean active,
                                  int packedLight, int packedOverlay) {
        float cx = faceX(99.0f);
        float cy = faceY(78.0f);
        float lensFront = FACE_Z - units(0.25f);
        Mesh.emitOffsetDisc(pose, buffer, cx, cy, pxLength(5.2f), FACE_Z - 0.001f,
                0x121314, -1.0f, packedLight, packedOverlay);
        Mesh.emitOffsetCylinderShell(pose, buffer, cx, cy, pxLength(3.6f),
                lensFront, FACE_Z, 0x2A2B2D, packedLight, packedOverlay);
        int lensColor = active ? 0xFFB347 : 0x4A3A26;
        // An active lens and its highlight are full-bright; an inactive lens takes the block's
        // light.
        int lensLight = active ? 0xF000F0 : packedLight;
        Mesh.emitOffsetDisc(pose, buffer, cx, cy, pxLength(3.6f), lensFront,
                lensColor, -1.0f, lensLight, packedOverlay);
        int highlight = active ? 0xFFE6B8 : 0x6B5A44;
        // The highlight is a 1-pixel disc offset 1 art pixel from the lens centre and 0.001 in
        // front of it.
        Mesh.emitOffsetDisc(pose, buffer, cx - pxLength(1.0f), cy + pxLength(1.0f),
                pxLength(1.0f), lensFront - 0.001f, highlight, -1.0f, lensLight, packedOverlay);
    }

    private void renderVolumeKnob(PoseStack.Pose pose, VertexConsumer buffer, float volume,
                                  int packedLight, int packedOverlay) {
        float knobX = faceX(KNOB_X_PX);
        float knobY = faceY(KNOB_Y_PX);
        float radius = pxLength(KNOB_RADIUS_PX);

        // Ribbed barrel in alternating shades.
        int segments = 24;
        // 24 segments of 15 degrees each, in alternating shades to show ribs. Each quad runs from
        // the back of the barrel to its front.
        for (int index = 0; index < segments; index++) {
            float a0 = (float) (Math.PI * 2.0 * index / segments);
            float a1 = (float) (Math.PI * 2.0 * (index + 1) / segments);
            float middle = (a0 + a1) / 2.0f;
            int ring = (index & 1) == 0 ? 0x2E3034 : 0x202226;
            // The three floats after alpha are the radial direction at the segment's midpoint,
            // where the flat face quads pass 0, 0, -1.
            Mesh.emitQuad(pose, buffer,
                    knobX + Mth.cos(a0) * radius, knobY + Mth.sin(a0) * radius,
                    KNOB_BACK_Z,
                    knobX + Mth.cos(a0) * radius, knobY + Mth.sin(a0) * radius,
                    KNOB_FRONT_Z,
                    knobX + Mth.cos(a1) * radius, knobY + Mth.sin(a1) * radius,
                    KNOB_FRONT_Z,
                    knobX + Mth.cos(a1) * radius, knobY + Mth.sin(a1) * radius,
                    KNOB_BACK_Z,
                    ring, 255,
                    Mth.cos(middle), Mth.sin(middle), 0.0f,
                    packedLight, packedOverlay);
        }

        // The cap and a slightly darker inner disc.
        Mesh.emitOffsetDisc(pose, buffer, knobX, knobY, radius, KNOB_FRONT_Z,
                0x35383D, -1.0f, packedLight, packedOverlay);
        Mesh.emitOffsetDisc(pose, buffer, knobX, knobY, radius * 0.72f, KNOB_FRONT_Z - 0.002f,
                0x2A2C30, -1.0f, packedLight, packedOverlay);

        // A full-bright green stripe along the knob's pointing direction.
        float[] indSweep = KnobSweep.direction(volume);
        float indicatorX = indSweep[0];
        // The y of the sweep is negated because art y grows downward.
        float indicatorY = -indSweep[1];
        float indX0 = faceX(KNOB_X_PX + indicatorX * KNOB_RADIUS_PX * 0.25f);
        float indY0 = faceY(KNOB_Y_PX + indicatorY * KNOB_RADIUS_PX * 0.25f);
        // The stripe runs from 25% to 92% of the radius and is 2.8 art pixels wide (1.4 either
        // side).
        float indX1 = faceX(KNOB_X_PX + indicatorX * KNOB_RADIUS_PX * 0.92f);
        float indY1 = faceY(KNOB_Y_PX + indicatorY * KNOB_RADIUS_PX * 0.92f);
        float indDX = indX1 - indX0;
        float indDY = indY1 - indY0;
        float indLength = Mth.sqrt(indDX * indDX + indDY * indDY);
        float perpIndX = -indDY / indLength * pxLength(1.4f);
        float perpIndY = indDX / indLength * pxLength(1.4f);
        float indZ = KNOB_FRONT_Z - 0.004f;
        int indLight = 0x00F000F0;
        // The corners go around the strip, both inner ones then both outer ones, so the quad does
        // not cross itself.
        emitAt(pose, buffer, indX0 + perpIndX, indY0 + perpIndY, indZ, 0x6C, 0xFF, 0x7A,
                indLight, packedOverlay);
        emitAt(pose, buffer, indX0 - perpIndX, indY0 - perpIndY, indZ, 0x6C, 0xFF, 0x7A,
                indLight, packedOverlay);
        emitAt(pose, buffer, indX1 - perpIndX, indY1 - perpIndY, indZ, 0x6C, 0xFF, 0x7A,
                indLight, packedOverlay);
        emitAt(pose, buffer, indX1 + perpIndX, indY1 + perpIndY, indZ, 0x6C, 0xFF, 0x7A,
                indLight, packedOverlay);
    }

    private void renderNeedle(PoseStack.Pose pose, VertexConsumer buffer, float meterPxX,
                              float level, int packedLight, int packedOverlay) {
        // The pivot sits near the bottom of the dial so the needle sweeps upward, tapering
        // from pivot to tip.
        float dialCenterPxX = meterPxX + METER_W / 2.0f;
        float dialCenterPxY = METER_Y + METER_H / 2.0f;
        float pivotPxX = dialCenterPxX;
        // The pivot is 23 art pixels below the dial centre; for the left meter that is art (52,
        // 65).
        float pivotPxY = dialCenterPxY + 23.0f;
        // Level 0 gives -140 degrees, 1 gives -40 and 0.5 gives -90, which is straight up because
        // art y grows downward. At 0.5 the left meter's tip is at art (52, 31).
        float angle = (float) Math.toRadians(SWEEP_REST_DEG
                + level * (SWEEP_FULL_DEG - SWEEP_REST_DEG));
        // On the left meter the tip rests near art (26, 43) and reaches about (78, 43) at full
        // level.
        float tipPxX = pivotPxX + NEEDLE_RADIUS_PX * (float) Math.cos(angle);
        float tipPxY = pivotPxY + NEEDLE_RADIUS_PX * (float) Math.sin(angle);

        float pivotX = faceX(pivotPxX);
        float pivotY = faceY(pivotPxY);
        float tipX = faceX(tipPxX);
        float tipY = faceY(tipPxY);
        float dx = tipX - pivotX;
        float dy = tipY - pivotY;
        float length = Mth.sqrt(dx * dx + dy * dy);
        // Guards the division by length below.
        if (length < 1.0e-6f) {
            return;
        }
        float perpX = -dy / length;
        float perpY = dx / length;
        // The needle tapers from 2.4 art pixels wide at the pivot to 1.0 at the tip.
        float half0 = pxLength(NEEDLE_WIDTH_PIVOT_PX) / 2.0f;
        float half1 = pxLength(NEEDLE_WIDTH_TIP_PX) / 2.0f;

        emit(pose, buffer, pivotX + perpX * half0, pivotY + perpY * half0, packedLight, packedOverlay);
        emit(pose, buffer, pivotX - perpX * half0, pivotY - perpY * half0, packedLight, packedOverlay);
        emit(pose, buffer, tipX - perpX * half1, tipY - perpY * half1, packedLight, packedOverlay);
        emit(pose, buffer, tipX + perpX * half1, tipY + perpY * half1, packedLight, packedOverlay);
    }

    /** Tube glow: an interior backlight, a light pool under each tube and a camera-facing halo
        per tube, tinted from warm to hot by the receiver's state. */
    private void renderTubeGlow(PoseStack poseStack, GeometrySink sink, @Nullable ClientAudioReceiver receiver,
                                float baseYaw, int packedOverlay) {
        float glow, redness;
        if (receiver == null) {
            // No receiver: a faint idle glow.
            glow = 0.12f;
            redness = 0.0f;
        } else {
            glow = Mth.clamp(receiver.tubeGlow(), 0.0f, 1.0f);
            redness = Mth.clamp(receiver.tubeRedness(), 0.0f, 1.0f);
        }
        // A preview value overrides the glow; redness follows it above 0.6.
        Float preview = RenderPreview.tubeGlow;
        if (preview != null) {
            glow = Mth.clamp(preview, 0.0f, 1.0f);
            // A preview glow of 0.8 gives redness (0.8 - 0.6) / 0.4 = 0.5. Any glow at or below
            // 0.6 stays fully warm, and 1.0 is fully hot.
            redness = Mth.clamp((glow - 0.60f) / 0.40f, 0.0f, 1.0f);
        }
        // A glow of zero or below draws no backlight, pool or halo at all. The staging check skips
        // them the same way.
        if (glow <= 0.0f || RigStaging.fault("tube-glow-withheld")) {
            return;
        }
        // Redness 0.5 gives about 255, 105, 46, halfway between the warm and hot colours. The
        // casts truncate.
        int r = (int) Mth.lerp(redness, GLOW_WARM_R, GLOW_HOT_R);
        int g = (int) Mth.lerp(redness, GLOW_WARM_G, GLOW_HOT_G);
        int b = (int) Mth.lerp(redness, GLOW_WARM_B, GLOW_HOT_B);
        int packedLight = 0x00F000F0;

        // Interior backlight around the filaments, baked white and tinted at draw time.
        float backlightGain = glow * BACKLIGHT_GAIN;
        // The backlight is baked in white and tinted by the colour factors passed here, so
        // BacklightKey needs only the overlay and the cached mesh stays valid while glow and
        // redness change every frame.
        BACKLIGHT_MESH.renderBlended(new BacklightKey(packedOverlay),
                scale(r, backlightGain) / 255.0f, scale(g, backlightGain) / 255.0f,
                scale(b, backlightGain) / 255.0f, poseStack, sink, (scratch, out) -> out.emit(
                        SoundstageRenderTypes.eyes(NEEDLE_TEXTURE), (pose, buffer) ->
                                AmplifierChassisRenderer.backlight(pose, buffer,
                                        FILAMENT_BOTTOM, FILAMENT_TOP, FILAMENT_RADIUS,
                                        255, 255, 255, packedLight, packedOverlay)));

        // A flat light pool under each tube.
        float poolHalf = units(POOL_HALF);
        float poolGain = glow * POOL_GAIN;
        for (float poolX : TUBE_CENTERS_X) {
            poseStack.pushPose();
            poseStack.translate(at(poolX), at(POOL_HEIGHT), at(TUBE_CENTER_Z));
            poseStack.mulPose(Axis.XP.rotationDegrees(90.0f));
            int pr = scale(r, poolGain);
            int pg = scale(g, poolGain);
            int pb = scale(b, poolGain);
            if (glowSubmittedLive()) {
                // On the live path the tint is written into the vertices, so the cache key plays
                // no part here.
                sink.emit(SoundstageRenderTypes.eyes(HALO_TEXTURE), (pose, buffer) ->
                        quad(pose, buffer, poolHalf, poolHalf, pr, pg, pb, 255,
                                packedLight, packedOverlay));
            } else {
                // The cached pool quad is also white and tinted by this call, so the key carries
                // no colour. For example, glow 1.0 with POOL_GAIN 1.4 gives a warm tint of 255,
                // 207, 81.
                POOL_MESH.renderBlended(glowKey(packedOverlay), pr / 255.0f, pg / 255.0f, pb / 255.0f,
                        poseStack, sink, (scratch, out) -> out.emit(SoundstageRenderTypes.eyes(HALO_TEXTURE),
                                (pose, buffer) -> quad(pose, buffer, poolHalf, poolHalf,
                                        255, 255, 255, 255, packedLight, packedOverlay)));
            }
            poseStack.popPose();
        }

        // Halos face the camera: undo the block's yaw, then apply the camera rotation.
        float haloGain = glow * HALO_GAIN;
        Quaternionf lookCamera = Minecraft.getInstance().gameRenderer.getMainCamera().rotation();
        // The backlight and pools are already emitted by this point; only the halo loop is
        // skipped.
        if (RenderPreview.suppressTubeHalo) {
            return;
        }
        for (float haloX : TUBE_CENTERS_X) {
            poseStack.pushPose();
            poseStack.translate(at(haloX), at(HALO_CENTER_Y), at(TUBE_CENTER_Z));
            // Without cancelling the block's yaw first, the halo cards would turn with the
            // receiver's rotation instead of facing the camera.
            poseStack.mulPose(Axis.YP.rotationDegrees(-baseYaw));
            poseStack.mulPose(lookCamera);
            int hr = scale(r, haloGain);
            int hg = scale(g, haloGain);
            int hb = scale(b, haloGain);
            if (glowSubmittedLive()) {
                sink.emit(SoundstageRenderTypes.eyes(HALO_TEXTURE), (pose, buffer) ->
                        quad(pose, buffer, units(HALO_HALF_WIDTH), units(HALO_HALF_HEIGHT),
                                hr, hg, hb, 255, packedLight, packedOverlay));
            } else {
                // For example, glow 1.0 at redness 0 gives a halo tint of 191, 111, 43 (255, 148
                // and 58 times 0.75, truncated).
                HALO_MESH.renderBlended(glowKey(packedOverlay), hr / 255.0f, hg / 255.0f, hb / 255.0f,
                        poseStack, sink, (scratch, out) -> out.emit(SoundstageRenderTypes.eyes(HALO_TEXTURE),
                                (pose, buffer) -> quad(pose, buffer, units(HALO_HALF_WIDTH), units(HALO_HALF_HEIGHT),
                                        255, 255, 255, 255, packedLight, packedOverlay)));
            }
            poseStack.popPose();
        }
    }

    /** Scale a colour channel by a glow gain, clamped to the byte range. */
    private static int scale(int channel, float gain) {
        // Gains above 1 can push a channel past 255, e.g. 255 * 1.6 = 408, which is clamped to
        // 255. The int cast truncates before the clamp.
        return Mth.clamp((int) (channel * gain), 0, 255);
    }

    // Cached meshes of the tube passes.
    private static final StaticMesh GLASS_MESH = new StaticMesh(8);

    private record GlassKey(int light, int overlay) {}

    private record BacklightKey(int overlay) {}

    private static final StaticMesh BACKLIGHT_MESH = new StaticMesh(8);

    private static final StaticMesh POOL_MESH = new StaticMesh(8);
    private static final StaticMesh HALO_MESH = new StaticMesh(8);

    /** Shared key of the pool and halo meshes, reused while the overlay is unchanged. */
    private record GlowKey(int overlay) {}

    private static GlowKey lastGlowKey = new GlowKey(0);

    /** Whether pool and halo glows are emitted directly instead of through their cached meshes. */
    private static boolean glowSubmittedLive() {
        return RigStaging.fault("blended-unordered");
    }

    /**
     * This returns the same GlowKey instance while the overlay is unchanged, so all four pools and
     * four halos share one key. The pool and halo meshes use that key but are separate caches.
     */
    private static GlowKey glowKey(int overlay) {
        if (lastGlowKey.overlay() != overlay) {
            lastGlowKey = new GlowKey(overlay);
        }
        return lastGlowKey;
    }

    private void renderTubeGlass(PoseStack poseStack, GeometrySink sink, int packedLight, int packedOverlay) {
        GLASS_MESH.renderBlended(new GlassKey(packedLight, packedOverlay),
                poseStack, sink, (scratch, out) -> out.emit(SoundstageRenderTypes.glass(TUBE_TEXTURE),
                        (pose, buffer) -> AmplifierChassisRenderer.glass(pose, buffer, packedLight, packedOverlay)));
    }

    /** A glow quad centred on the origin in the XY plane. */
    private void quad(PoseStack.Pose pose, VertexConsumer buffer,
                      float halfWidth, float halfHeight, int r, int g, int b, int alpha,
                      int packedLight, int packedOverlay) {
        // A negative halfWidth mirrors the card in x. v runs from 1 on the lower edge to 0 on the
        // upper.
        glowVertex(pose, buffer, -halfWidth, -halfHeight, 0.0f, 0.0f, 1.0f, r, g, b, alpha, packedLight, packedOverlay);
        glowVertex(pose, buffer, halfWidth, -halfHeight, 0.0f, 1.0f, 1.0f, r, g, b, alpha, packedLight, packedOverlay);
        glowVertex(pose, buffer, halfWidth, halfHeight, 0.0f, 1.0f, 0.0f, r, g, b, alpha, packedLight, packedOverlay);
        glowVertex(pose, buffer, -halfWidth, halfHeight, 0.0f, 0.0f, 0.0f, r, g, b, alpha, packedLight, packedOverlay);
    }

    private void glowVertex(PoseStack.Pose pose, VertexConsumer buffer,
                            float x, float y, float z, float u, float v, int r, int g, int b, int alpha,
                            int packedLight, int packedOverlay) {
        buffer.addVertex(pose.pose(), x, y, z)
                .setColor(r, g, b, alpha)
                .setUv(u, v)
                .setOverlay(packedOverlay)
                .setLight(packedLight);
        Mesh.applyNormal(buffer, pose, 0.0f, 0.0f, -1.0f);
    }

    /** One vertex of the knob's indicator stripe. */
    private void emitAt(PoseStack.Pose pose, VertexConsumer buffer, float x, float y, float z,
                        int r, int g, int b, int packedLight, int packedOverlay) {
        buffer.addVertex(pose.pose(), x, y, z)
                .setColor(r, g, b, 255)
                .setUv(0.5f, 0.5f)
                .setOverlay(packedOverlay)
                .setLight(packedLight);
        Mesh.applyNormal(buffer, pose, 0.0f, 0.0f, -1.0f);
    }

    /** Volume as drawn; a staging fault pins it at 50. */
    private static int shownVolume(ReceiverBlockEntity blockEntity) {
        // Used for the panel key, the knob and the knob glow, so a pinned value reaches all three.
        return RigStaging.fault("volume-unread") ? 50 : blockEntity.getVolume();
    }

    private void emit(PoseStack.Pose pose, VertexConsumer buffer, float x, float y,
                      int packedLight, int packedOverlay) {
        buffer.addVertex(pose.pose(), x, y, NEEDLE_Z)
                .setColor(NEEDLE_R, NEEDLE_G, NEEDLE_B, 255)
                .setUv(0.5f, 0.5f)
                .setOverlay(packedOverlay)
                .setLight(packedLight);
        Mesh.applyNormal(buffer, pose, 0.0f, 0.0f, -1.0f);
    }
}
