package com.callaza.soundstage.client.render;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.block.PartyBoxBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.core.KnobSweep;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * The party box: a two-way cabinet (tweeter over woofer) with a control
 * deck on top and a lit loudness pipe around the woofer.
 */
final class PartyBoxRenderer {

    private PartyBoxRenderer() {}

    /** The cabinet slab layout. */
    static final CabinetRenderer.Layout SLAB =
            new CabinetRenderer.Layout(2f, 0f, 2f, 14f, 16f, 6f, 1f, 0.5f, 0.6f);

    /** Extents of the wood body behind the front slab. */
    private static final float BODY_X0 = 2f, BODY_X1 = 14f, BODY_Y1 = 14f, BODY_Z0 = 6f, BODY_Z1 = 14f;

    /** Two-way driver set: tweeter over woofer. */
    private static final DriverRenderer.Driver TWEETER =
            new DriverRenderer.Driver(DriverRenderer.Kind.TWEETER, 8f, 13.2f, 1.5f);

    private static final DriverRenderer.Driver WOOFER =
            new DriverRenderer.Driver(DriverRenderer.Kind.WOOFER, 8f, 6f, 8f);

    static final CabinetRenderer.Hole[] HOLES = {TWEETER.hole(), WOOFER.hole()};
    static final DriverRenderer.Driver[] DRIVERS = {TWEETER, WOOFER};

    // -- loudness pipe ------------------------------------------------

    /** Segments around the pipe perimeter. */
    private static final int PIPE_SEGMENTS = 64;

    /** Subdivisions of each segment, so the corners stay round. */
    private static final int PIPE_QUAD_STEPS = 2;

    /**
     * Same centre as the woofer (8, 6), so the ring is concentric with it.
     */
    private static final float PIPE_CENTER_X = 8f, PIPE_CENTER_Y = 6f;

    /** Rounded-rect ring around the woofer: half size and corner radius. */
    private static final float PIPE_HALF = 4.55f;
    /**
     * Must not exceed PIPE_HALF, or PIPE_STRAIGHT turns negative.
     */
    private static final float PIPE_CORNER = 1.6f;

    /** Width of the pipe strip. */
    private static final float PIPE_THICKNESS = 0.32f;

    /** Brightness of unlit segments relative to lit ones. */
    private static final float PIPE_UNLIT_VALUE = 0.18f;

    /** Glow half-widths and gains: a narrow bloom and a wider, fainter spill. */
    private static final float BLOOM_HALF = 0.608f;
    private static final float BLOOM_GAIN = 0.85f;
    private static final float SPILL_HALF = 1.30f;
    private static final float SPILL_GAIN = 0.30f;

    /** The glow thins out over the last few pairs so the lit edge resolves instead of ending in a hard bar. */
    private static final int GLOW_TAPER_PAIRS = 4;

    /** Lowest height (block units) the outer glow edge may reach. */
    private static final float GLOW_FLOOR_Y = 1.0f;

    /** Soft stroke texture for the pipe and meter glows. */
    private static final Identifier PIPE_GLOW_TEXTURE =
            Identifier.fromNamespaceAndPath("soundstage", "textures/block/pipe_glow.png");

    /** Half length of each straight side; the perimeter is eight of these plus four quarter arcs. */
    private static final float PIPE_STRAIGHT = PIPE_HALF - PIPE_CORNER;
    /**
     * Quarter arc of radius 1.6 is about 2.513 and the straight half is 2.95, so 8 × 2.95 + 4 ×
     * 2.513 ≈ 33.65.
     */
    private static final float PIPE_CORNER_ARC = (float) (Math.PI * 0.5 * PIPE_CORNER);
    private static final float PIPE_PERIMETER =
            8f * PIPE_STRAIGHT + 4f * PIPE_CORNER_ARC; // 33.65

    /** Height of the top deck panel. */
    private static final float DECK_Y = 14f;

    private static final int PANEL_RGB = 0x1C1D20;

    private static final int KNOB_RGB = 0x2B2D31;

    private static final int KNOB_RIB_RGB = 0x1E2023;

    private static final int POINTER_RGB = 0xE8E0C2;

    private static final int METER_SEGMENTS = 12;

    /** Cache key for the static shell while the woofer moves. */
    private record BoxStaticKey(SpeakerFinish finish, boolean grille, int light, int overlay) {}

    /** Cache key for the static shell together with the resting woofer. */
    private record BoxIdleKey(SpeakerFinish finish, boolean grille, int light, int overlay) {}

    /** Cache key for the fully idle box: shell, woofer, deck and unlit pipe. */
    private record BoxQuietKey(
            SpeakerFinish finish, boolean grille, float volume,
            int loopMode, boolean shuffle, boolean locked, int light, int overlay) {}

    /**
     * Static, so one deck cache serves every party box, unlike box.renderCache, which is per box.
     */
    private static final StaticMesh DECK_MESH = new StaticMesh(64);

    /** Cache of the blended deck lamp glows. */
    private static final StaticMesh DECK_GLOW_MESH = new StaticMesh(64);

    /** Brightness of the deck lamp glows. */
    private static final float DECK_GLOW_GAIN = 0.8f;

    private static final int LOCK_RGB = 0xF2B233;

    /** Cache key for the deck panel. */
    private record DeckKey(
            float volume, int meterLit, boolean playing,
            int loopMode, boolean shuffle, boolean locked, int light, int overlay) {}

    /** Cache key for the deck lamp glows. */
    private record DeckGlowKey(
            int meterLit, boolean playing, int loopMode, boolean shuffle, boolean locked, int overlay) {}

    /** Caches of the pipe strip and its glow. */
    private static final StaticMesh PIPE_MESH = new StaticMesh(96);
    private static final StaticMesh PIPE_GLOW_MESH = new StaticMesh(96);

    /**
     * The strip key includes light because unlit segments use it.
     */
    private record PipeKey(int litPairs, float z, int light, int overlay) {}
    /**
     * The glow key omits light because every glow vertex is fullbright.
     */
    private record PipeGlowKey(int litPairs, float z, int overlay) {}

    static void render(
            PartyBoxBlockEntity box,
            boolean grille,
            float excursion,
            float level,
            float peak,
            PoseStack poseStack,
            GeometrySink sink,
            int light,
            int overlay) {
        // Pushed here and popped on both exits: the idle return and the end of the method.
        poseStack.pushPose();
        poseStack.translate(0.5, 0.5, 0.5); // mesh is block-centered
        SpeakerFinish finish = box.getFinish();
        float baffleZ = SLAB.baffleZ();

        // Stored volume over 200, so 100 gives 0.5; this value turns the knob pointer and keys the
        // caches.
        float volume = box.getVolume() / 200f;
        int loopMode = box.getLoopMode();
        boolean shuffle = box.isShuffle();
        // The lock lamp reads as off whenever RigStaging reports the "lock-unread" fault, even on
        // a locked box.
        boolean locked = box.isLocked() && !RigStaging.fault("lock-unread");
        Boolean previewPlaying = RenderPreview.partyPlaying;
        // A non-null preview value overrides the box's own playing state.
        boolean playing = previewPlaying != null ? previewPlaying : box.isPlaying();
        boolean clear = finish.isTransparent();

        // Pipe depth: against the grille when one is fitted, else against the baffle.
        float pipeZ = grille ? SLAB.grilleFrontZ() - 0.04f : baffleZ - 0.1f;
        // The pipe follows the level, or a share of the peak when that is higher.
        float pipeFill = Math.max(level, peak * 0.82f);
        // Fast path taken only when nothing reacts to the music: the woofer exactly at rest, no
        // pipe pair and no meter segment lit, and not playing. The cached deck is therefore drawn
        // with level 0 and playing false, so BoxQuietKey needs neither meter nor play state; any
        // other input falls through to the per-part caches below.
        if (excursion == 0f && litPairs(pipeFill) == 0 && meterLit(level) == 0 && !playing) {
            // Idle: shell, resting woofer, deck and unlit pipe replay from one per-box cache.
            box.renderCache.render(
                    new BoxQuietKey(finish, grille, volume, loopMode, shuffle, locked, light, overlay),
                    poseStack,
                    sink,
                    (scratch, staticSink) -> {
                        // Inside the cache callback, geometry goes to the scratch pose stack and
                        // staticSink, not to the caller's pose stack.
                        renderStatic(finish, grille, scratch, staticSink, light, overlay);
                        WooferRenderer.renderFrontDynamic(
                                0f,
                                WOOFER.size(),
                                WOOFER.x(),
                                WOOFER.y(),
                                baffleZ,
                                clear,
                                scratch,
                                staticSink,
                                light,
                                overlay);
                        staticSink.emit(
                                AtlasSprites.CUTOUT,
                                AtlasSprites.white((pose, consumer) -> renderDeck(
                                        pose, consumer, volume, 0f, false, loopMode, shuffle, locked, light, overlay)));
                        // The strip is baked with no pair lit; the glow would draw nothing for
                        // zero pairs, so it is not called.
                        emitPipeStrip(0, pipeZ, staticSink, light, overlay);
                    });
            // The blended deck glows stay outside the per-box cache; even with level 0 and not
            // playing they can still show the loop, shuffle or lock lamps.
            renderDeckGlow(0f, false, loopMode, shuffle, locked, poseStack, sink, overlay);
            // Clear finishes draw their casing and wood body here, outside the cache, every frame;
            // renderStatic leaves the wood body out for them.
            if (clear) {
                CabinetRenderer.renderClearCasing(SLAB, finish, sink, light, overlay);
                CabinetRenderer.renderWoodBox(
                        finish, BODY_X0, 0f, BODY_Z0, BODY_X1, BODY_Y1, 14f, sink, light, overlay);
            }
            // The early return must pop too, or the caller's pose stack stays shifted.
            poseStack.popPose();
            return;
        }

        // Deck panel, cached per volume, meter and switch state.
        int meterLit = meterLit(level);
        // Keyed by meterLit rather than level: renderDeck reads level only through meterLit, so
        // levels that round to the same segment count share one entry.
        DECK_MESH.render(
                new DeckKey(volume, meterLit, playing, loopMode, shuffle, locked, light, overlay),
                poseStack,
                sink,
                (scratch, deckSink) -> deckSink.emit(
                        AtlasSprites.CUTOUT,
                        AtlasSprites.white((pose, consumer) -> renderDeck(
                                pose, consumer, volume, level, playing, loopMode, shuffle, locked, light, overlay))));
        renderDeckGlow(level, playing, loopMode, shuffle, locked, poseStack, sink, overlay);

        // Exact compare: any nonzero excursion, however small, takes the moving branch.
        if (excursion == 0f) {
            // Woofer at rest: it is cached together with the shell.
            box.renderCache.render(new BoxIdleKey(finish, grille, light, overlay), poseStack, sink, (scratch,
                            staticSink) ->
                    {
                        renderStatic(finish, grille, scratch, staticSink, light, overlay);
                        WooferRenderer.renderFrontDynamic(
                                0f,
                                WOOFER.size(),
                                WOOFER.x(),
                                WOOFER.y(),
                                baffleZ,
                                clear,
                                scratch,
                                staticSink,
                                light,
                                overlay);
                    });
        } else {
            // Only the woofer moves under music.
            box.renderCache.render(
                    new BoxStaticKey(finish, grille, light, overlay),
                    poseStack,
                    sink,
                    (scratch, staticSink) -> renderStatic(finish, grille, scratch, staticSink, light, overlay));
            // Drawn live every frame with the current excursion, since it is the only part that
            // moves under music.
            WooferRenderer.renderFrontDynamic(
                    excursion,
                    WOOFER.size(),
                    WOOFER.x(),
                    WOOFER.y(),
                    baffleZ,
                    clear,
                    poseStack,
                    sink,
                    light,
                    overlay);
        }
        if (clear) {
            CabinetRenderer.renderClearCasing(SLAB, finish, sink, light, overlay);
            CabinetRenderer.renderWoodBox(finish, BODY_X0, 0f, BODY_Z0, BODY_X1, BODY_Y1, 14f, sink, light, overlay);
        }
        // The pipe is drawn last, after any clear casing; its strip and glow are cached
        // separately.
        renderPipe(pipeFill, pipeZ, poseStack, sink, light, overlay);
        poseStack.popPose();
    }

    private static void renderStatic(
            SpeakerFinish finish,
            boolean grille,
            PoseStack poseStack,
            GeometrySink sink,
            int light,
            int overlay) {
        CabinetRenderer.render(SLAB, finish, grille, HOLES, poseStack, sink, light, overlay);
        // Opaque finishes bake the wood body into the cached shell; for clear finishes render
        // draws it outside the cache.
        if (!finish.isTransparent()) {
            CabinetRenderer.renderWoodBox(
                    finish, BODY_X0, 0f, BODY_Z0, BODY_X1, BODY_Y1, BODY_Z1, sink, light, overlay);
        }
        float baffleZ = SLAB.baffleZ();
        // The tweeter and the handles share one cutout emission.
        sink.emit(
                AtlasSprites.CUTOUT,
                AtlasSprites.white((pose, consumer) -> {
                    DriverRenderer.tweeter(TWEETER, baffleZ, pose, consumer, light, overlay);
                    renderHandles(pose, consumer, light, overlay);
                }));
        WooferRenderer.renderFrontStatic(
                WOOFER.size(), WOOFER.x(), WOOFER.y(), baffleZ, finish.isTransparent(), poseStack, sink, light, overlay);
    }

    /**
     * One key on the top deck: a collar, the cap, a trim stripe on the cap
     * and an indicator that lights up when the key is latched. {@code top}
     * is the height the key stands on.
     */
    private static void deckKey(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            float cx,
            float cz,
            boolean latched,
            float top,
            int light,
            int overlay) {
        float hx = 0.85f;
        float hz = 0.60f;
        float rise = latched ? 0.10f : 0.22f; // latched keys sit lower
        box(pose,
                consumer,
                cx - hx - 0.14f,
                top,
                cz - hz - 0.14f,
                cx + hx + 0.14f,
                top + 0.02f,
                cz + hz + 0.14f,
                0x151618,
                light,
                overlay);                                   // collar
        box(pose, consumer, cx - hx, top, cz - hz, cx + hx, top + rise, cz + hz, // cap
                latched ? 0x5E6368 : 0x8C9197, light, overlay);
        // Trim stripe on the cap.
        box(pose,
                consumer,
                cx - hx + 0.16f,
                top + rise,
                cz - hz + 0.12f,
                cx + hx - 0.16f,
                top + rise + 0.02f,
                cz + hz - 0.12f,
                latched ? 0x9A9FA4 : 0xD6DADE,
                light,
                overlay);
        box(pose,
                consumer,
                cx - 0.36f,
                top + rise + 0.02f,
                cz + hz - 0.34f,
                cx + 0.36f,
                top + rise + 0.04f,
                cz + hz - 0.14f,
                latched ? 0x6CFF7A : 0x24402A,
                latched ? 0xF000F0 : light,
                overlay); // indicator, fullbright when latched
    }

    /**
     * Clamped to 0..1, then rounded to 0..12 segments: 0.5 lights 6, while 0.04 rounds to 0 and
     * counts as silent.
     */
    private static int meterLit(float level) {
        return Math.round(Mth.clamp(level, 0f, 1f) * METER_SEGMENTS);
    }

    /** Lit perimeter pairs for a level — one pair per step up either side. */
    private static int litPairs(float level) {
        // Clamped level times 32 gives 0..32 pairs. 32 is half of PIPE_SEGMENTS, so a full level
        // lights all 64 segments; 0.5 gives 16 pairs, which is 32 segments reaching halfway up
        // both sides.
        return Math.round(Mth.clamp(level, 0f, 1f) * 32f);
    }

    /** The loudness pipe: the strip, plus its glow when any of it is lit. */
    private static void renderPipe(
            float level, float z, PoseStack poseStack, GeometrySink sink, int light, int overlay) {
        renderPipeStrip(level, z, poseStack, sink, light, overlay);
        renderPipeGlow(level, z, poseStack, sink, overlay);
    }

    /** The pipe strip, cached per lit pair count, depth and light. */
    private static void renderPipeStrip(
            float level, float z, PoseStack poseStack, GeometrySink sink, int light, int overlay) {
        int litPairs = litPairs(level);
        PIPE_MESH.render(new PipeKey(litPairs, z, light, overlay), poseStack, sink, (scratch, strip) -> {
            emitPipeStrip(litPairs, z, strip, light, overlay);
        });
    }

    /** Emits the strip: lit segments fullbright, the rest dimmed. */
    private static void emitPipeStrip(
            int litPairs, float z, GeometrySink sink, int light, int overlay) {
        // 33.65 / 64 gives about 0.526 block units of ring per segment.
        float segArc = PIPE_PERIMETER / PIPE_SEGMENTS;
        sink.emit(
                AtlasSprites.CUTOUT,
                AtlasSprites.white((pose, consumer) -> {
                    for (int segment = 0; segment < PIPE_SEGMENTS; segment++) {
                        // Both segments of a pair light together, since pairIndex mirrors the two
                        // sides.
                        boolean on = pairIndex(segment) < litPairs;
                        pipeQuad(
                                consumer,
                                pose,
                                segment * segArc,
                                (segment + 1) * segArc,
                                PIPE_THICKNESS * 0.5f,
                                CabinetRenderer.at(z),
                                pipeColor(pairIndex(segment), on ? 1f : PIPE_UNLIT_VALUE),
                                255,
                                on ? 0xF000F0 : light,
                                overlay);
                    }
                }));
    }

    /** Blended glow over the lit part of the pipe. */
    private static void renderPipeGlow(
            float level, float z, PoseStack poseStack, GeometrySink sink, int overlay) {
        // The blended glow can be switched off for previews; the strip still draws.
        if (RenderPreview.suppressBlendedPasses) return;
        int litPairs = litPairs(level);
        // Nothing lit: no glow geometry and no cache entry.
        if (litPairs == 0) return;
        PIPE_GLOW_MESH.renderBlended(
                new PipeGlowKey(litPairs, z, overlay), poseStack, sink, (scratch, glow) -> {
                    emitPipeGlow(litPairs, z, glow, overlay);
                });
    }

    /**
     * Emits a wide, faint spill and a narrower bloom over each lit segment,
     * both fading over the last {@link #GLOW_TAPER_PAIRS} pairs.
     */
    private static void emitPipeGlow(
            int litPairs, float z, GeometrySink sink, int overlay) {
        float segArc = PIPE_PERIMETER / PIPE_SEGMENTS;
        // Spill at z - 0.05 and bloom at z - 0.06: the strip and the two glow layers each get
        // their own depth.
        float cz = CabinetRenderer.at(z - 0.05f);
        sink.emit(SoundstageRenderTypes.eyes(PIPE_GLOW_TEXTURE), (pose, consumer) -> {
            for (int segment = 0; segment < PIPE_SEGMENTS; segment++) {
                if (pairIndex(segment) >= litPairs) continue; // unlit: no glow
                int rgb = pipeColor(pairIndex(segment), 1f);
                // Taper: the top lit pair gets 0.25, the next 0.5, then 0.75, and 1 from the
                // fourth pair down. With 10 lit pairs, pair 9 scales by 0.25 and pairs 0..6 by 1.
                // With fewer than 4 lit pairs no segment reaches full gain.
                float taper =
                        Mth.clamp((litPairs - pairIndex(segment)) / (float) GLOW_TAPER_PAIRS, 0f, 1f);
                // Spill: wide and faint.
                glowQuad(
                        consumer,
                        pose,
                        segment * segArc,
                        (segment + 1) * segArc,
                        SPILL_HALF,
                        cz,
                        scaled(rgb, SPILL_GAIN * taper),
                        overlay);
                // Bloom: narrower and brighter, slightly in front.
                glowQuad(
                        consumer,
                        pose,
                        segment * segArc,
                        (segment + 1) * segArc,
                        BLOOM_HALF,
                        CabinetRenderer.at(z - 0.06f),
                        scaled(rgb, BLOOM_GAIN * taper),
                        overlay);
            }
        });
    }

    /** Like {@link #pipeQuad}, fullbright, with the outer edge limited by {@link #outerHalf}. */
    private static void glowQuad(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            float from,
            float to,
            float half,
            float z,
            int rgb,
            int overlay) {
        // Same stepping as pipeQuad, but the inner edge keeps the full half-width and only the
        // outer edge is clipped; u runs from 0 on the inner edge to 1 on the outer.
        for (int step = 0; step < PIPE_QUAD_STEPS; step++) {
            float t0 = step / (float) PIPE_QUAD_STEPS;
            float t1 = (step + 1) / (float) PIPE_QUAD_STEPS;
            float[] start = pipePoint(Mth.lerp(t0, from, to));
            float[] end = pipePoint(Mth.lerp(t1, from, to));
            float leftHalf = outerHalf(start, half);
            float rightHalf = outerHalf(end, half);
            // Inner edge: full half-width, never clipped.
            vertex(consumer, pose, start[0] - start[2] * half, start[1] - start[3] * half,
                    z, rgb, 255, 0f, 1f - t0, 0xF000F0, overlay);
            vertex(consumer, pose, end[0] - end[2] * half, end[1] - end[3] * half,
                    z, rgb, 255, 0f, 1f - t1, 0xF000F0, overlay);
            vertex(consumer, pose, end[0] + end[2] * rightHalf, end[1] + end[3] * rightHalf, z,
                    rgb, 255, 1f, 1f - t1, 0xF000F0, overlay);
            vertex(consumer, pose, start[0] + start[2] * leftHalf, start[1] + start[3] * leftHalf, z,
                    rgb, 255, 1f, 1f - t0, 0xF000F0, overlay);
        }
    }

    /**
     * Outer half-width at a ring point: where the normal points down, it is
     * limited so the outer edge stays at or above {@link #GLOW_FLOOR_Y}.
     */
    private static float outerHalf(float[] point, float half) {
        // Worked number: the ring bottom sits at 6 - 4.55 = 1.45 with normal y -1, so the outer
        // half is (1.45 - 1.0) / 1 = 0.45, clipping both the spill (1.30) and the bloom (0.608).
        // The max with 0 keeps a point below the floor from flipping the edge inward.
        if (point[3] >= 0f) return half; // top/side edge: full width
        return Math.max(0f, Math.min(half, (point[1] - GLOW_FLOOR_Y) / -point[3]));
    }

    /** One layer's gain, folded into its own baked colour. */
    private static int scaled(int rgb, float gain) {
        // Each channel is scaled and truncated, and gains above 1 clamp at 255. For 0x6CFF7A at
        // 0.8: 108 becomes 86, 255 becomes 204, and 122 becomes 97.
        int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * gain));
        int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * gain));
        int b = Math.min(255, (int) ((rgb & 0xFF) * gain));
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Pair index of a segment: 0 at the bottom centre, 31 at the top,
     * mirrored on both sides so the two halves fill together.
     */
    private static int pairIndex(int segment) {
        // Segments 0 and 63 both map to pair 0, and 31 and 32 to pair 31. This needs an even
        // PIPE_SEGMENTS and matches the 32 used in litPairs and pipeColor.
        return Math.min(segment, PIPE_SEGMENTS - 1 - segment);
    }

    /**
     * Colour of a pair: the hue runs from cyan at the bottom to red at the
     * top, desaturating over the top 15%.
     */
    private static int pipeColor(int pair, float value) {
        // Pair midpoints give t from about 0.016 to 0.984, so pair 0 has a hue near 187° and pair
        // 31 near 3°. Saturation falls only where t > 0.85, that is pairs 27..31, down to about
        // 0.51 at pair 31. Hue is passed as a fraction of a full turn.
        float t = (pair + 0.5f) / 32f;
        float hue = 190f * (1f - t) / 360f;
        float desat = 1f - 0.55f * Mth.clamp((t - 0.85f) / 0.15f, 0f, 1f);
        return Mth.hsvToRgb(hue, desat, value);
    }

    /** A strip along the ring, {@code half} wide on each side. */
    private static void pipeQuad(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            float from,
            float to,
            float half,
            float z,
            int rgb,
            int alpha,
            int light,
            int overlay) {
        // Two steps per segment, so on the corners the strip bends within a segment instead of
        // cutting straight across it.
        for (int step = 0; step < PIPE_QUAD_STEPS; step++) {
            float t0 = step / (float) PIPE_QUAD_STEPS;
            float t1 = (step + 1) / (float) PIPE_QUAD_STEPS;
            float[] start = pipePoint(Mth.lerp(t0, from, to));
            float[] end = pipePoint(Mth.lerp(t1, from, to));
            vertex(consumer, pose, start[0] - start[2] * half, start[1] - start[3] * half,
                    z, rgb, alpha, 0f, 1f - t0, light, overlay);
            vertex(consumer, pose, end[0] - end[2] * half, end[1] - end[3] * half,
                    z, rgb, alpha, 0f, 1f - t1, light, overlay);
            vertex(consumer, pose, end[0] + end[2] * half, end[1] + end[3] * half,
                    z, rgb, alpha, 1f, 1f - t1, light, overlay);
            vertex(consumer, pose, start[0] + start[2] * half, start[1] + start[3] * half,
                    z, rgb, alpha, 1f, 1f - t0, light, overlay);
        }
    }

    /**
     * A point and its outward unit normal (x, y, nx, ny) on the ring, by arc
     * length: starting at the bottom centre, running right, up the right
     * side, across the top, down the left side and back to the start.
     */
    private static float[] pipePoint(float distance) {
        // Java % keeps the dividend's sign, so a negative distance is brought back into
        // 0..PIPE_PERIMETER by the next line.
        float t = distance % PIPE_PERIMETER;
        if (t < 0f) t += PIPE_PERIMETER;
        float h = PIPE_HALF;
        float s = PIPE_STRAIGHT;
        // The path starts at the bottom centre, so the first and last runs are half sides of
        // length s = 2.95 and the others full sides of 2s; corners are quarter arcs of about
        // 2.513. The runs add up to PIPE_PERIMETER, and the final run takes the remainder.
        if (t < s) return straight(t, -h, 0f, -1f); // bottom, to the right
        t -= s;
        if (t < PIPE_CORNER_ARC) return corner(s, -s, -90f, t); // bottom-right
        t -= PIPE_CORNER_ARC;
        if (t < 2f * s) return straight(h, -s + t, 1f, 0f); // right side, up
        t -= 2f * s;
        if (t < PIPE_CORNER_ARC) return corner(s, s, 0f, t); // top-right
        t -= PIPE_CORNER_ARC;
        if (t < 2f * s) return straight(s - t, h, 0f, 1f); // across the top
        t -= 2f * s;
        if (t < PIPE_CORNER_ARC) return corner(-s, s, 90f, t); // top-left
        t -= PIPE_CORNER_ARC;
        if (t < 2f * s) return straight(-h, s - t, -1f, 0f); // left side, down
        t -= 2f * s;
        if (t < PIPE_CORNER_ARC) return corner(-s, -s, 180f, t); // bottom-left
        t -= PIPE_CORNER_ARC;
        return straight(-s + t, -h, 0f, -1f); // bottom, back to the centre
    }

    private static float[] straight(float x, float y, float nx, float ny) {
        return new float[] {PIPE_CENTER_X + x, PIPE_CENTER_Y + y, nx, ny};
    }

    private static float[] corner(float cx, float cy, float startDegrees, float along) {
        // Arc length over radius gives radians, so a full corner adds a quarter turn: the
        // bottom-right corner turns from -90° (normal down) to 0° (normal right).
        double angle = Math.toRadians(startDegrees) + along / PIPE_CORNER * 1.0;
        float nx = (float) Math.cos(angle);
        float ny = (float) Math.sin(angle);
        return new float[] {
            PIPE_CENTER_X + cx + nx * PIPE_CORNER, PIPE_CENTER_Y + cy + ny * PIPE_CORNER, nx, ny
        };
    }

    private static void vertex(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            float x,
            float y,
            float z,
            int rgb,
            int alpha,
            float u,
            float v,
            int light,
            int overlay) {
        // x and y are in block units and converted here; z must already be in model units, as
        // every caller passes a CabinetRenderer.at value.
        consumer.addVertex(pose.pose(), CabinetRenderer.at(x), CabinetRenderer.at(y), z)
                .setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(light);
        // Every vertex faces -Z; the normal is set after each vertex is started.
        Mesh.applyNormal(consumer, pose, 0f, 0f, -1f);
    }

    /**
     * Blended glows on the deck: loop and shuffle keys, lock lamp, level
     * meter and play lamp, cached per state.
     */
    private static void renderDeckGlow(
            float level, boolean playing, int loopMode, boolean shuffle, boolean locked,
            PoseStack poseStack, GeometrySink sink, int overlay) {
        if (RenderPreview.suppressBlendedPasses) return;
        int lit = meterLit(level);
        // Any nonzero loop mode lights the loop key.
        boolean loopLit = loopMode != 0;
        boolean shuffleLit = shuffle;
        // Nothing lit on the deck: skip the blended pass and its cache lookup entirely.
        boolean quiet = !loopLit && !shuffleLit && lit == 0 && !playing && !locked;
        if (quiet) return;
        DECK_GLOW_MESH.renderBlended(
                new DeckGlowKey(lit, playing, loopMode, shuffle, locked, overlay),
                poseStack,
                sink,
                (scratch, glowSink) -> {
                    if (loopLit || shuffleLit) {
                        // Halos over the latched keys.
                        final float keyY = CabinetRenderer.at(14.53f);
                        glowSink.emit(
                                SoundstageRenderTypes.eyes(LAMP_GLOW_TEXTURE),
                                (pose, consumer) -> {
                                    if (loopLit) {
                                        flatGlow(
                                                pose, consumer,
                                                3.6f, 7.7f, 5.2f, 9.1f, keyY,
                                                scaled(0x6CFF7A, DECK_GLOW_GAIN),
                                                overlay);
                                    }
                                    if (shuffle) {
                                        flatGlow(
                                                pose, consumer,
                                                10.8f, 7.7f, 12.4f, 9.1f, keyY,
                                                scaled(0x6CFF7A, DECK_GLOW_GAIN),
                                                overlay);
                                    }
                                });
                    }
                    // Lamp and meter glows sit at 14.38, 0.01 above the meter bar tops at 14.25 +
                    // 0.12.
                    float y = CabinetRenderer.at(14.38f);
                    if (locked) {
                        glowSink.emit(
                                SoundstageRenderTypes.eyes(LAMP_GLOW_TEXTURE),
                                (pose, consumer) -> flatGlow(
                                        pose, consumer, 2.6f, 11.4f, 4.5f, 13.6f, y,
                                        scaled(LOCK_RGB, DECK_GLOW_GAIN), overlay));
                    }
                    // This return ends only the emission callback; the key halos and the lock glow
                    // have already been emitted.
                    if (lit == 0 && !playing) return;
                    if (lit > 0) {
                        // One glow per lit meter segment, in the segment's colour.
                        glowSink.emit(
                                SoundstageRenderTypes.eyes(PIPE_GLOW_TEXTURE),
                                (pose, consumer) -> {
                                    // Bar span and colour thresholds must match renderDeck so each
                                    // glow covers its bar: pitch 8.8 / 12 ≈ 0.733, with segments
                                    // 0..6 green, 7..9 amber and 10..11 red.
                                    float barX0 = 3.6f, barX1 = 12.4f;
                                    float pitch = (barX1 - barX0) / METER_SEGMENTS;
                                    for (int i = 0; i < lit; i++) {
                                        float t = (i + 0.5f) / METER_SEGMENTS;
                                        int rgb = t < 0.6f ? 0x3CE06A
                                                : t < 0.85f ? 0xF2B233 : 0xF0453A;
                                        flatGlow(pose, consumer, barX0 + i * pitch, 9.1f,
                                                barX0 + (i + 1) * pitch, 12.3f, y,
                                                scaled(rgb, DECK_GLOW_GAIN), overlay);
                                    }
                                });
                    }
                    if (playing) {
                        glowSink.emit(
                                SoundstageRenderTypes.eyes(LAMP_GLOW_TEXTURE),
                                (pose, consumer) -> flatGlow(
                                        pose, consumer, 11.5f, 11.4f, 13.4f, 13.6f, y,
                                        scaled(0x55F07A, DECK_GLOW_GAIN), overlay));
                    }
                });
    }

    /** Halo texture for the deck lamps. */
    private static final Identifier LAMP_GLOW_TEXTURE =
            Identifier.fromNamespaceAndPath("soundstage", "textures/block/tube_halo.png");

    /** One flat, fullbright glow quad at height {@code y}, facing up. */
    private static void flatGlow(
            PoseStack.Pose pose, VertexConsumer consumer,
            float x0, float z0, float x1, float z1, float y, int rgb, int overlay) {
        // x and z are converted here; y is expected in model units already.
        float ax0 = CabinetRenderer.at(x0), ax1 = CabinetRenderer.at(x1);
        float az0 = CabinetRenderer.at(z0), az1 = CabinetRenderer.at(z1);
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        consumer.addVertex(pose.pose(), ax0, y, az0).setColor(r, g, b, 255)
                .setUv(0f, 0f).setOverlay(overlay).setLight(0xF000F0);
        Mesh.applyNormal(consumer, pose, 0f, 1f, 0f);
        consumer.addVertex(pose.pose(), ax0, y, az1).setColor(r, g, b, 255)
                .setUv(1f, 0f).setOverlay(overlay).setLight(0xF000F0);
        Mesh.applyNormal(consumer, pose, 0f, 1f, 0f);
        consumer.addVertex(pose.pose(), ax1, y, az1).setColor(r, g, b, 255)
                .setUv(1f, 1f).setOverlay(overlay).setLight(0xF000F0);
        Mesh.applyNormal(consumer, pose, 0f, 1f, 0f);
        consumer.addVertex(pose.pose(), ax1, y, az0).setColor(r, g, b, 255)
                .setUv(0f, 1f).setOverlay(overlay).setLight(0xF000F0);
        Mesh.applyNormal(consumer, pose, 0f, 1f, 0f);
    }

    /**
     * level is read only through meterLit, which is what lets the deck cache key on the segment
     * count.
     */
    private static void renderDeck(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            float volume,
            float level,
            boolean playing,
            int loopMode,
            boolean shuffle,
            boolean locked,
            int light,
            int overlay) {
        // Top panel.
        box(pose, consumer, 2.6f, DECK_Y, 6.4f, 13.4f, DECK_Y + 0.25f, 13.6f, PANEL_RGB, light, overlay);

        // Volume knob in the middle.
        knob(pose, consumer, 8f, 8.4f, 1.25f, DECK_Y + 0.25f, 1.0f, volume, light, overlay);
        // Panel top at 14.25: the knob, keys, meter, lamps and rocker wells all stand on it.
        float top = DECK_Y + 0.25f;
        // Loop key (left) and shuffle key (right).
        deckKey(pose, consumer, 4.4f, 8.4f, loopMode != 0, top, light, overlay);
        deckKey(pose, consumer, 11.6f, 8.4f, shuffle, top, light, overlay);

        // Level meter: green, then amber, then red; unlit segments are drawn dimmed.
        int lit = meterLit(level);
        float barX0 = 3.6f;
        float barX1 = 12.4f;
        float pitch = (barX1 - barX0) / METER_SEGMENTS;
        // All 12 segments are drawn: the first lit ones in full colour and fullbright, the rest
        // dimmed. Each bar is inset 0.08 at both ends, leaving a 0.16 gap between bars.
        for (int i = 0; i < METER_SEGMENTS; i++) {
            float t = (i + 0.5f) / METER_SEGMENTS;
            int rgb = t < 0.6f ? 0x3CE06A : t < 0.85f ? 0xF2B233 : 0xF0453A;
            boolean on = i < lit;
            box(
                    pose,
                    consumer,
                    barX0 + i * pitch + 0.08f,
                    top,
                    10.3f,
                    barX0 + (i + 1) * pitch - 0.08f,
                    top + 0.12f,
                    11.1f,
                    on ? rgb : dim(rgb),
                    on ? 0xF000F0 : light,
                    overlay);
        }

        // Play lamp and lock lamp, fullbright when on.
        box(pose, consumer, 12.4f, top, 12.3f, 13.0f, top + 0.18f, 12.9f,
                playing ? 0x55F07A : 0x1F3A26, playing ? 0xF000F0 : light, overlay);
        box(pose, consumer, 3.0f, top, 12.3f, 3.6f, top + 0.18f, 12.9f,
                locked ? LOCK_RGB : dim(LOCK_RGB), locked ? 0xF000F0 : light, overlay);

        // Two rocker switches: a well, an axle and painted end caps.
        for (float mx : new float[] {4.6f, 11.4f}) {
            box(pose, consumer, mx - 1.0f, top, 11.9f, mx + 1.0f, top + 0.35f, 13.4f, 0x141517, light, overlay);
            float axisY = top + 0.75f;
            VertexConsumer cap = consumer;
            // The cylinder and disc radii are given directly in model units, not passed through
            // at().
            Mesh.emitOffsetCylinderShell(
                    pose,
                    cap,
                    CabinetRenderer.at(mx),
                    CabinetRenderer.at(axisY),
                    0.0206250f,
                    CabinetRenderer.at(12.0f),
                    CabinetRenderer.at(13.9f),
                    0x26282C,
                    light,
                    overlay);
            Mesh.emitOffsetDisc(
                    pose,
                    cap,
                    CabinetRenderer.at(mx),
                    CabinetRenderer.at(axisY),
                    0.0206250f,
                    CabinetRenderer.at(13.9f),
                    0x1A1B1E,
                    1f,
                    light,
                    overlay);
            // Wider painted cap section.
            Mesh.emitOffsetCylinderShell(
                    pose,
                    cap,
                    CabinetRenderer.at(mx),
                    CabinetRenderer.at(axisY),
                    0.0362500f,
                    CabinetRenderer.at(11.0f),
                    CabinetRenderer.at(12.0f),
                    0x9EA3AA,
                    light,
                    overlay);
            Mesh.emitOffsetDisc(
                    pose,
                    cap,
                    CabinetRenderer.at(mx),
                    CabinetRenderer.at(axisY),
                    0.0362500f,
                    CabinetRenderer.at(11.0f),
                    0xB7BCC2,
                    -1f,
                    light,
                    overlay);
            Mesh.emitOffsetDisc(
                    pose,
                    cap,
                    CabinetRenderer.at(mx),
                    CabinetRenderer.at(axisY),
                    0.0362500f,
                    CabinetRenderer.at(12.0f),
                    0x7E838A,
                    1f,
                    light,
                    overlay);
        }
    }

    /**
     * The volume knob: a ribbed cylinder with a flat cap and a pointer that
     * shows the value.
     */
    private static void knob(
            PoseStack.Pose pose, VertexConsumer consumer,
            float x, float z, float radius, float base, float height,
            float value, int light, int overlay) {
        // An even side count keeps the rib colours alternating across the seam between the last
        // side and the first.
        final int KNOB_SIDES = 20;
        float top = base + height;

        // Side wall, alternating rib colours, plus the cap.
        for (int i = 0; i < KNOB_SIDES; i++) {
            float a0 = (float) (2 * Math.PI * i / KNOB_SIDES);
            float a1 = (float) (2 * Math.PI * (i + 1) / KNOB_SIDES);
            float mid = (a0 + a1) * 0.5f;
            int band = (i & 1) == 0 ? KNOB_RGB : KNOB_RIB_RGB;
            // Side normal taken at the mid angle, flat in y.
            Mesh.emitQuad(
                    pose, consumer,
                    at(x + Mth.cos(a0) * radius), at(base), at(z + Mth.sin(a0) * radius),
                    at(x + Mth.cos(a0) * radius), at(top), at(z + Mth.sin(a0) * radius),
                    at(x + Mth.cos(a1) * radius), at(top), at(z + Mth.sin(a1) * radius),
                    at(x + Mth.cos(a1) * radius), at(base), at(z + Mth.sin(a1) * radius),
                    band, 255, Mth.cos(mid), 0f, Mth.sin(mid), light, overlay);
            // Cap.
            Mesh.emitQuad(
                    pose, consumer,
                    at(x), at(top), at(z),
                    at(x + Mth.cos(a0) * radius), at(top), at(z + Mth.sin(a0) * radius),
                    at(x + Mth.cos(a1) * radius), at(top), at(z + Mth.sin(a1) * radius),
                    at(x), at(top), at(z),
                    0x34373C, 255, 0f, 1f, 0f, light, overlay);
        }
        // Pointer on the cap along the value's sweep direction.
        float[] sweep = KnobSweep.direction(value);
        // The sweep x is negated before use. The pointer runs from 20% to 90% of the radius, 0.28
        // wide, and 0.01 above the cap so it does not share the cap's plane.
        float dx = -sweep[0], dz = sweep[1];
        float nx = -dz, nz = dx;                  // cross axis
        float w = 0.14f, r0 = radius * 0.20f, r1 = radius * 0.90f, y = top + 0.01f;
        Mesh.emitQuad(
                pose, consumer,
                at(x + dx * r0 + nx * w), at(y), at(z + dz * r0 + nz * w),
                at(x + dx * r1 + nx * w), at(y), at(z + dz * r1 + nz * w),
                at(x + dx * r1 - nx * w), at(y), at(z + dz * r1 - nz * w),
                at(x + dx * r0 - nx * w), at(y), at(z + dz * r0 - nz * w),
                POINTER_RGB, 255, 0f, 1f, 0f, light, overlay);
    }

    /** Carry handles on both side walls. */
    private static void renderHandles(
            PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        // Left wall at x 1.2..2.0 and right wall at 14.0..14.8, either side of the 2..14 body.
        for (float[] side : new float[][] {{1.2f, 2.0f}, {14.0f, 14.8f}}) {
            // Two mounts and the grip between them.
            box(pose, consumer, side[0], 11.4f, 7.0f, side[1], 13.1f, 7.6f, 0x151618, light, overlay);
            box(pose, consumer, side[0], 11.4f, 10.4f, side[1], 13.1f, 11.0f, 0x151618, light, overlay);
            // The grip sits 0.3 outward of its mounts: x 0.9..1.7 on the left and 14.3..15.1 on
            // the right.
            float gripX0 = side[0] < 8f ? side[0] - 0.3f : side[1] - 0.5f;
            box(pose, consumer, gripX0, 11.6f, 7.0f, gripX0 + 0.8f, 12.9f, 11.0f, 0x202225, light, overlay);
        }
    }

    private static int dim(int rgb) {
        // Each channel is divided by 6 and truncated; / binds tighter than <<, which binds tighter
        // than |. LOCK_RGB 0xF2B233 dims to 0x281D08.
        return ((rgb >> 16) & 0xFF) / 6 << 16 | ((rgb >> 8) & 0xFF) / 6 << 8 | (rgb & 0xFF) / 6;
    }

    private static void box(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            int rgb,
            int light,
            int overlay) {
        Mesh.emitBox(
                pose,
                consumer,
                at(x0),
                at(y0),
                at(z0),
                at(x1),
                at(y1),
                at(z1),
                rgb,
                light,
                overlay);
    }

    /** Block units to model units. */
    private static float at(float value) {
        return CabinetRenderer.at(value);
    }
}
