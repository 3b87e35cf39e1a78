package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.logging.LogUtils;
import com.callaza.soundstage.RigStaging;

import dev.calbevel.armalib.platform.client.render.RetainedMesh;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import net.minecraft.class_1921;
import net.minecraft.class_2680;
import net.minecraft.class_287;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Caches static rig geometry in retained GPU buffers so unchanged geometry is uploaded once and then merely
 * <em>drawn</em> per frame.
 */
public final class StaticMesh {
    static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The no-overlay coordinates, split into their two halves.
     */
    private static final class NoOverlay {
        /**
         * The low half of the packed no-overlay value.
         */
        static final int U = class_4608.field_21444 & 0xFFFF;
        /**
         * The high half of the packed no-overlay value.
         */
        static final int V = class_4608.field_21444 >> 16;
    }

    /**
     * Scratch values reused across draws (single render thread).
     */
    private static final Matrix4f DRAW_MATRIX = new Matrix4f();
    private static final Vector3f DISPLACEMENT = new Vector3f();
    private static final Vector3f REPLAY_NORMAL = new Vector3f();

    /**
     * Size of the scratch arena a mesh is built into before it is uploaded.
     */
    private static final int BAKE_BUFFER_BYTES = 1024 * 1024 * 4;

    /**
     * Default number of bakes a cache keeps.
     */
    private static final int MAX_ENTRIES = 4;

    /**
     * A builder for one render type, backed by its own arena that is freed on close.
     */
    private static final class BakeBuilder implements AutoCloseable {
        private final class_9799 allocation = new class_9799(BAKE_BUFFER_BYTES);
        private final class_287 builder;

        /**
         * @param type the render type the mesh is built for.
         */
        BakeBuilder(class_1921 type) {
            // The builder is bound to attributes of one render type, including its vertex format,
            // so render types never share a builder.
            builder = new class_287(allocation, type.method_23033(), type.method_23031());
        }

        class_4588 consumer() {
            return builder;
        }

        class_9801 build() {
            return builder.method_60794();
        }

        @Override
        public void close() {
            allocation.close();
        }
    }

    /**
     * Releases a built mesh.
     */
    private static void free(class_9801 mesh) {
        mesh.close();
    }

    /**
     * A cache key: the caller's identity, the shape of the bake, and whether a shader pack is active (so a pack toggle
     * rebuilds rather than serving stale geometry).
     */
    private record CacheKey(Object key, Form form, boolean extended) {
    }

    /**
     * The shapes a bake can take: one retained mesh per render type; recorded CPU vertices for replay; or rigid quads
     * retained with the deforming quads recorded separately.
     */
    private enum Form {BUFFERS, RECORDED, SPLIT}

    public StaticMesh() {
        this(MAX_ENTRIES);
    }

    public StaticMesh(int capacity) {
        this.capacity = capacity;
    }

    /**
     * A bounded LRU of bakes. Past {@link #capacity} the least-recently-used bake is retired; one still read by a
     * queued deferred draw goes to {@link #RETIRED} and is closed by {@link #flushDeferred}.
     */
    private final LinkedHashMap<CacheKey, Baked> cache = new LinkedHashMap<>(8, 0.75F, true) {
        /**
         * Retires the eldest bake once the cache is over capacity.
         * @param eldest the eldest entry.
         * @return true when the entry should be removed.
         */
        @Override
        protected boolean removeEldestEntry(Map.Entry<CacheKey, Baked> eldest) {
            // Called after each insertion. The map is in access order, so the eldest is the
            // least-recently-used bake. With the default capacity of 4, the fifth distinct key
            // retires one.
            if (size() <= capacity)
                return false;
            retire(eldest.getValue());
            return true;
        }
    };
    private final int capacity;

    /**
     * Bakes evicted while a queued draw may still read them, waiting until the deferred flush has drawn before they
     * are closed.
     */
    private static final List<Baked> RETIRED = new ArrayList<>();

    /**
     * Closes a bake, or holds it in {@link #RETIRED} until the flush when a queued deferred draw still reads it.
     */
    private static void retire(Baked baked) {
        // A bake read by a queued DEFERRED draw, matched by buffer or displacement source, waits
        // for the flush. The retire-at-once fault skips the check and closes it at once.
        // retiredCount counts only the bakes held back.
        if (!RigStaging.fault("retire-at-once")
                && DEFERRED.stream().anyMatch(pending -> drawsFrom(pending, baked))) {
            RETIRED.add(baked);
            retiredCount++;
        } else
            baked.close();
    }

    /** Bakes held back because a queued draw still read them. */
    private static long retiredCount;

    /**
     * @return {@link #retiredCount}.
     */
    public static long retirements() {
        return retiredCount;
    }

    /**
     * Whether a deferred draw still reads the bake.
     *
     * @param pending a deferred draw.
     * @param baked a bake being closed.
     * @return whether closing {@code baked} now strands {@code pending}.
     */
    private static boolean drawsFrom(Pending pending, Baked baked) {
        // && binds tighter than ||, so the draw strands the bake when either its buffer is one of
        // the bake's buffers or its source is one of the bake's sources.
        return pending.buffer() != null && (baked.buffers.containsValue(pending.buffer())
                        || baked.restDeforming.containsValue(pending.buffer()))
                || pending.deformSource() != null && baked.deformSources.containsValue(pending.deformSource());
    }

    /**
     * One bake: retained buffers, recorded vertices and displacement sources per render type.
     */
    private static final class Baked {
        /**
         * Retained buffer per render type.
         */
        final Map<class_1921, RetainedMesh> buffers = new LinkedHashMap<>();
        /**
         * Rest-pose meshes of the deforming vertices, drawn when no displacement source is available.
         */
        final Map<class_1921, RetainedMesh> restDeforming = new LinkedHashMap<>();
        /**
         * Render types whose displacement source could not be created, so creation is not retried.
         */
        final Set<class_1921> noDeformSource = new HashSet<>();
        /**
         * Recorded vertices per render type.
         */
        final Map<class_1921, List<Vertex>> recorded = new LinkedHashMap<>();
        /**
         * Displacement pass sources per render type, created on the first deferred draw of the type and reused. These
         * are built from the {@code recorded} vertices.
         */
        final Map<class_1921, DisplacementPass.Source> deformSources = new LinkedHashMap<>();

        /**
         * Each map's resources are closed before the map is cleared. Recorded vertices are dropped
         * too, so a closed bake holds nothing.
         */
        void close() {
            buffers.values().forEach(RetainedMesh::close);
            restDeforming.values().forEach(RetainedMesh::close);
            restDeforming.clear();
            buffers.clear();
            recorded.clear();
            deformSources.values().forEach(DisplacementPass.Source::close);
            deformSources.clear();
        }
    }

    /**
     * Every live cache, held weakly, so {@link #invalidateAll()} can close them all.
     */
    private static final Set<StaticMesh> LIVE = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Whether this cache holds an entry in {@link #LIVE}.
     */
    private boolean registered;

    /**
     * Nesting depth of bakes in progress; while nonzero, rendering builds geometry live instead of using the cache.
     */
    private static int baking;

    /**
     * Drops the deferred queues, then closes every live cache and every retired bake.
     */
    public static void invalidateAll() {
        // The queues are emptied first, so retire() finds no pending draw and each cache's bakes
        // close at once instead of landing in RETIRED. Feedback sources are dropped as well,
        // because their draws are gone.
        recycle(DEFERRED);
        recycle(OPAQUE_DEFERRED);
        FEEDBACK_SOURCES.clear();
        for (StaticMesh mesh : List.copyOf(LIVE)) {
            mesh.close();
            mesh.registered = false;
        }
        LIVE.clear();
        RETIRED.forEach(Baked::close);
        RETIRED.clear();
    }

    /**
     * Whether geometry has to be built live: a bake is in progress, or the geometry cache is bypassed.
     */
    private static boolean mustBuildLive() {
        return baking > 0 || RenderPreview.bypassGeometryCache;
    }

    /**
     * Whether the retained buffers cannot be drawn directly: a shader pack is in use, deferral is unavailable, or
     * recorded replay is forced.
     */
    private static boolean mustReplay() {
        return IrisCompat.isShaderPackInUse() || !deferralAvailable || RenderPreview.forceRecordedReplay;
    }

    /**
     * Whether a draw may be deferred: deferral is available and this is not a shadow pass.
     */
    private static boolean mayDefer() {
        return deferralAvailable && !IrisCompat.isRenderingShadows();
    }

    /**
     * Returns the bake for {@code key}/{@code form}, baking on a miss and inserting through the LRU.
     *
     * @param key the caller's identity (also included in the cache key alongside {@code form}).
     * @param form which shape to bake.
     * @param builder the geometry builder run against the scratch matrix.
     * @return the cached or freshly-baked {@link Baked}.
     */
    private Baked cached(Object key, Form form, BiConsumer<class_4587, GeometrySink> builder) {
        if (!registered) {
            LIVE.add(this);
            registered = true;
        }
        // The shader-pack flag is part of the key, so toggling a pack misses and bakes anew. The
        // bake made under the other state stays until the LRU retires it.
        CacheKey entry = new CacheKey(key, form, IrisCompat.isShaderPackInUse());
        // The lookup counts as an access, so a hit moves the bake to the most-recently-used end,
        // and a miss inserts it and may evict the eldest. The bake runs inside computeIfAbsent, so
        // the builder must not reach this cache again. bake raises the baking depth for that
        // reason, which sends nested render calls down the live path.
        return cache.computeIfAbsent(entry, e -> bake(builder, e.form()));
    }

    /**
     * Queues every render type's buffer of a bake for the deferred flush.
     *
     * @param baked the bake with per-render-type buffers.
     * @param pose the pose to draw at.
     * @param r red multiplier.
     * @param g green multiplier.
     * @param b blue multiplier.
     */
    private static void defer(Baked baked, class_4587.class_4665 pose, float r, float g, float b) {
        for (Map.Entry<class_1921, RetainedMesh> entry : baked.buffers.entrySet())
            DEFERRED.add(pending(entry.getKey(), entry.getValue(), pose, r, g, b));
    }

    /**
     * Queues a bake's buffers under their undisplaced render types, translated along z by {@code displacement}.
     *
     * @param baked the bake whose retained buffers are queued.
     * @param pose the pose to draw at.
     * @param displacement the z translation.
     */
    private static void deferTranslated(Baked baked, class_4587.class_4665 pose, float displacement) {
        if (baked.buffers.isEmpty())
            return;
        for (Map.Entry<class_1921, RetainedMesh> entry : baked.buffers.entrySet()) {
            // Queued untinted under the undisplaced type. translate post-multiplies, so the shift
            // runs along the model's own z axis after the pose.
            Pending queued = pending(SoundstageRenderTypes.undisplaced(entry.getKey()), entry.getValue(), pose, 1F, 1F, 1F);
            queued.modelView.translate(0F, 0F, displacement);
            DEFERRED.add(queued);
        }
    }

    public void render(Object key, class_4587 poseStack, GeometrySink liveSink,
            BiConsumer<class_4587, GeometrySink> builder) {
        // Live building wins over every cached path, so a bake in progress never reads or fills
        // the cache.
        if (mustBuildLive()) {
            builder.accept(poseStack, liveSink);
            return;
        }
        if (RenderPreview.forceRecordedReplay) {
            replay(cached(key, Form.RECORDED, builder), poseStack.method_23760(), liveSink);
            return;
        }
        // With a shader pack, retained buffers are only drawn through the deferred flush. A shadow
        // pass, or unavailable deferral, falls back to replay.
        if (IrisCompat.isShaderPackInUse()) {
            if (mayDefer())
                defer(cached(key, Form.BUFFERS, builder), poseStack.method_23760(), 1F, 1F, 1F);
            else
                replay(cached(key, Form.RECORDED, builder), poseStack.method_23760(), liveSink);
            return;
        }
        // Without a shader pack, the retained buffers are drawn immediately.
        drawBuffers(cached(key, Form.BUFFERS, builder), poseStack.method_23760());
    }

    /**
     * As the tinted overload, without a tint.
     *
     * @param liveSink vertex consumer used by the live-build and replay paths.
     */
    public void renderBlended(Object key, class_4587 poseStack, GeometrySink liveSink,
            BiConsumer<class_4587, GeometrySink> builder) {
        renderBlended(key, 1F, 1F, 1F, poseStack, liveSink, builder);
    }

    /**
     * As {@link #render}, but with every colour multiplied by {@code (tintR, tintG, tintB)}.
     *
     * @param liveSink vertex consumer used by the live-build and replay paths.
     */
    public void renderBlended(Object key, float tintR, float tintG, float tintB, class_4587 poseStack,
            GeometrySink liveSink, BiConsumer<class_4587, GeometrySink> builder) {
        if (mustBuildLive()) {
            builder.accept(poseStack, tinted(liveSink, tintR, tintG, tintB));
            return;
        }
        if (IrisCompat.isShaderPackInUse() && deferralAvailable && !RenderPreview.forceRecordedReplay && mayDefer()) {
            defer(cached(key, Form.BUFFERS, builder), poseStack.method_23760(), tintR, tintG, tintB);
            return;
        }
        if (!mustReplay() && mayDefer()) {
            defer(cached(key, Form.BUFFERS, builder), poseStack.method_23760(), tintR, tintG, tintB);
            return;
        }
        // Every other case replays the recorded vertices through the tinted live sink.
        replay(cached(key, Form.RECORDED, builder), poseStack.method_23760(), tinted(liveSink, tintR, tintG, tintB));
    }

    /**
     * Wraps a sink so every emitted colour is scaled by {@code (r, g, b)}; an untinted call returns the sink itself.
     *
     * @param sink the sink forwarding the tinted geometry.
     * @param r red multiplier.
     * @param g green multiplier.
     * @param b blue multiplier.
     */
    private static GeometrySink tinted(GeometrySink sink, float r, float g, float b) {
        // Exact comparison: only a tint of exactly 1, 1, 1 skips the wrapper.
        if (r == 1 && g == 1 && b == 1)
            return sink;
        return new GeometrySink() {
            @Override
            public void emit(class_1921 type, Emitter body) {
                sink.emit(type, (pose, consumer) -> body.accept(pose, new Tint(consumer, r, g, b)));
            }

            @Override
            public void emitBlockModel(class_1921 type, class_2680 state, int lightmap, int overlay) {
                sink.emitBlockModel(type, state, lightmap, overlay);
            }
        };
    }

    /**
     * Scales each color by {@code (r, g, b)} and forwards everything to {@code delegate}.
     */
    private record Tint(class_4588 delegate, float r, float g,
                        float b) implements class_4588 {
        @Override
        public class_4588 method_39415(int argb) {
            // Unpacks ARGB, with alpha taken by the unsigned shift so a full byte stays 255. For
            // example, 0x80FF4000 gives red 255, green 64, blue 0 and alpha 128.
            return method_1336(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
        }

        @Override
        public class_4588 method_75298(float width) {
            delegate.method_75298(width);
            return this;
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            delegate.method_22912(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            // Alpha passes through untouched. Red 200 with r = 0.5 becomes 100. A multiplier above
            // 1 can yield values above 255, which are forwarded as they are.
            delegate.method_1336(Math.round(red * r), Math.round(green * g), Math.round(blue * b), alpha);
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            delegate.method_22913(u, v);
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            delegate.method_60796(u, v);
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            delegate.method_22921(u, v);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            delegate.method_22914(x, y, z);
            return this;
        }
    }

    /**
     * One deferred draw: a retained buffer, or a displacement pass source.
     * <p>
     * Instances are pooled; see {@link #pending}.
     */
    private static final class Pending {
        private class_1921 type;
        /**
         * Retained buffer, when drawn directly.
         */
        private RetainedMesh buffer;
        /**
         * Model-view matrix at the time the draw was queued.
         */
        private final Matrix4f modelView = new Matrix4f();
        /**
         * Normal matrix the lighting is turned by.
         */
        private final Matrix3f normal = new Matrix3f();
        private float r = 1F, g = 1F, b = 1F;
        /**
         * Displacement pass source, when GPU-deformed.
         */
        private DisplacementPass.Source deformSource;
        /**
         * Displacement requested for this draw.
         */
        private float displacement;
        /**
         * Displaced copy this draw reads.
         */
        private int slot;

        class_1921 type() {
            return type;
        }

        RetainedMesh buffer() {
            return buffer;
        }

        Matrix4f modelView() {
            return modelView;
        }

        Matrix3f normal() {
            return normal;
        }

        float r() {
            return r;
        }

        float g() {
            return g;
        }

        float b() {
            return b;
        }

        DisplacementPass.Source deformSource() {
            return deformSource;
        }

        float displacement() {
            return displacement;
        }

        int slot() {
            return slot;
        }
    }

    /**
     * Pooled {@link Pending}s, reused to avoid allocating matrices per queued draw. Render thread only.
     */
    private static final ArrayDeque<Pending> PENDING_POOL = new ArrayDeque<>();

    /**
     * Takes a pooled or fresh entry. Every field is assigned, so a recycled entry carries nothing forward.
     *
     * @return a pooled or fresh entry.
     */
    private static Pending pending(class_1921 type, RetainedMesh buffer, class_4587.class_4665 pose, float r, float g, float b) {
        Pending entry = PENDING_POOL.pollLast();
        if (entry == null)
            entry = new Pending();
        entry.type = type;
        entry.buffer = buffer;
        // Snapshotted at queue time as stack times pose, because the flush runs later, when the
        // model-view stack and the pose may have changed.
        entry.modelView.set(RenderSystem.getModelViewStack()).mul(pose.method_23761());
        entry.normal.set(pose.method_23762());
        entry.r = r;
        entry.g = g;
        entry.b = b;
        // The deform fields are reset here, and deferDeformed sets them after this returns.
        entry.deformSource = null;
        entry.displacement = 0F;
        entry.slot = 0;
        return entry;
    }

    /**
     * Returns a queue's entries to the pool, dropping the references that would otherwise keep closed buffers and
     * sources reachable.
     */
    private static void recycle(List<Pending> queue) {
        // Colour, matrices, displacement and slot are left as they are, because pending()
        // overwrites every one of them on reuse.
        for (Pending entry : queue) {
            entry.type = null;
            entry.buffer = null;
            entry.deformSource = null;
            PENDING_POOL.add(entry);
        }
        queue.clear();
    }

    /**
     * Draws queued for {@link #flushDeferred}.
     */
    private static final List<Pending> DEFERRED = new ArrayList<>();
    /**
     * Sources the displacement pass updates once per frame in {@link #flushDeferred} before the draws that read them.
     */
    private static final List<DisplacementPass.Source> FEEDBACK_SOURCES = new ArrayList<>();
    /**
     * Draws flushed before {@link #DEFERRED}.
     */
    private static final List<Pending> OPAQUE_DEFERRED = new ArrayList<>();
    /**
     * Whether the deferred path may be used.
     */
    private static boolean deferralAvailable = true;

    /**
     * @param available whether deferred drawing is available.
     */
    public static void setDeferralAvailable(boolean available) {
        deferralAvailable = available;
    }

    /**
     * Draws and clears one run of same-type entries as a single batch.
     *
     * @param type render type of the run.
     * @param batch compatible entries waiting to be drawn together.
     */
    private static void flushBatch(class_1921 type, List<RetainedMesh.Entry> batch) {
        // batchType is null before the first run, so the empty leading batch is skipped. The list
        // is cleared either way for reuse.
        if (type != null && !batch.isEmpty())
            RetainedMesh.drawBatch(type, batch);
        batch.clear();
    }

    /**
     * The normal matrix lighting is turned by, or {@code null} under the {@code unturned-lights} fault.
     */
    private static Matrix3f lightsTurnedBy(Matrix3f normal) {
        return RigStaging.fault("unturned-lights") ? null : normal;
    }

    /**
     * Once per frame: runs the displacement pass over this frame's sources, draws the queued entries in same-type
     * batches, then recycles the queues and closes retired bakes.
     */
    public static void flushDeferred() {
        // Counted on every flush, even an empty one, so each call is one frame.
        // FRAME_DISPLACEMENTS is a set, so draws at 0.5, 0.5 and 1.0 add 2.
        displacementFrames++;
        displacementValueTotal += FRAME_DISPLACEMENTS.size();
        FRAME_DISPLACEMENTS.clear();
        // Nothing else needs doing here. Feedback sources are only added together with a DEFERRED
        // draw, and RETIRED only gains bakes while DEFERRED holds one.
        if (DEFERRED.isEmpty() && OPAQUE_DEFERRED.isEmpty())
            return;
        long startedAt = System.nanoTime();
        Object previousPhase = IrisCompat.enterBlockEntityPhase();
        try {
            /* Displaced copies are written before the draws below read them. */
            if (!FEEDBACK_SOURCES.isEmpty())
                DisplacementPass.displaceAll(FEEDBACK_SOURCES);
            class_1921 batchType = null;
            List<RetainedMesh.Entry> batch = new ArrayList<>();
            for (Pending pending : OPAQUE_DEFERRED) {
                drawCount++;
                // Only consecutive entries of the same render type share a batch, compared by
                // reference. Queue order is kept, so interleaved types produce more, smaller
                // batches.
                if (batchType != pending.type()) {
                    flushBatch(batchType, batch);
                    batchType = pending.type();
                }
                batch.add(new RetainedMesh.Entry(pending.buffer(), pending.modelView(),
                        pending.r(), pending.g(), pending.b(), 1F, new Vector3f(0F, 0F, pending.displacement()), 0,
                        lightsTurnedBy(pending.normal())));
            }
            flushBatch(batchType, batch);
            batchType = null;
            for (Pending pending : DEFERRED) {
                drawCount++;
                DisplacementPass.Source source = pending.deformSource();
                if (source != null) {
                    // A source closed since the draw was queued is skipped, not drawn.
                    if (source.isClosed())
                        continue;
                    if (probeRequested)
                        probe(pending);
                    RetainedMesh mesh;
                    int copy;
                    // A source not yet displaced is drawn from its rest mesh with copy 0.
                    if (source.displaced()) {
                        feedbackDraws++;
                        mesh = source.copies(); /* the draw's slot selects the copy */
                        copy = pending.slot();
                    } else {
                        mesh = source.rest;
                        copy = 0;
                    }
                    if (batchType != pending.type()) {
                        flushBatch(batchType, batch);
                        batchType = pending.type();
                    }
                    // Deformed draws are always queued untinted, so white is passed here.
                    batch.add(new RetainedMesh.Entry(mesh, pending.modelView(),
                            1F, 1F, 1F, 1F, null, copy, lightsTurnedBy(pending.normal())));
                } else if (pending.buffer() != null) {
                    if (batchType != pending.type()) {
                        flushBatch(batchType, batch);
                        batchType = pending.type();
                    }
                    batch.add(new RetainedMesh.Entry(pending.buffer(), pending.modelView(),
                            pending.r(), pending.g(), pending.b(), 1F, null, 0, lightsTurnedBy(pending.normal())));
                }
            }
            flushBatch(batchType, batch);
        } finally {
            FEEDBACK_SOURCES.forEach(DisplacementPass.Source::endFrame);
            FEEDBACK_SOURCES.clear();
            recycle(OPAQUE_DEFERRED);
            /* Restored on every exit, failures included. */
            IrisCompat.restorePhase(previousPhase);
            drawNanos += System.nanoTime() - startedAt;
            /* The frame's draws have been submitted, so retired bakes are no longer referenced. */
            recycle(DEFERRED);
            RETIRED.forEach(Baked::close);
            RETIRED.clear();
        }
    }

    /**
     * Draws geometry whose deforming vertices move along z by {@code displacement} times their weight. With the
     * displacement program the retained buffers are drawn with an offset; otherwise the split bake is deferred, or the
     * recorded vertices are replayed.
     *
     * @param restBuilder source of the cached geometry.
     * @param liveBuilder source for live building.
     */
    public void renderDisplaced(Object key, float displacement, class_4587 poseStack, GeometrySink liveSink,
                                BiConsumer<class_4587, GeometrySink> restBuilder,
                                BiConsumer<class_4587, GeometrySink> liveBuilder) {
        displacedDrawCount++;
        FRAME_DISPLACEMENTS.add(displacement);
        if (mustBuildLive()) {
            liveBuilder.accept(poseStack, liveSink);
            return;
        }
        // Without replay, and with the displacement program ready, the plain buffers are drawn
        // immediately with the displacement as a shader offset. Otherwise the split or recorded
        // form is used.
        if (!mustReplay() && SoundstageRenderTypes.spiderShaderReady()) {
            Baked baked = cached(key, Form.BUFFERS, restBuilder);
            // Only non-zero displacements are counted.
            if (displacement != 0F)
                programDraws++;
            // Logged once, because the flag is never reset.
            if (!loggedDisplacedOnGpu) {
                loggedDisplacedOnGpu = true;
                LOGGER.info("Soundstage: driver suspension drawn by the displacement program");
            }
            // Handed to drawBuffers through a static field and reset to NaN right after, so draws
            // from render() get no offset. Under the no-travel fault the offset is zero but still
            // passed.
            pendingDisplacement = RigStaging.fault("no-travel") ? 0F : displacement;
            drawBuffers(baked, poseStack.method_23760());
            pendingDisplacement = Float.NaN;
            return;
        }
        if (mayDefer()) {
            Baked split = cached(key, Form.SPLIT, restBuilder);
            // The split bake's rigid quads move by the full displacement, so translating the
            // retained buffers places them. Only the recorded deforming quads need per-vertex
            // weights.
            deferTranslated(split, poseStack.method_23760(), displacement);
            deferDeformed(split, poseStack.method_23760(), displacement);
        } else
            replay(cached(key, Form.RECORDED, restBuilder), poseStack.method_23760(), liveSink, displacement);
    }

    /**
     * The displacement handed to {@link #drawBuffers} by {@link #renderDisplaced}; NaN when there is none.
     */
    private static float pendingDisplacement = Float.NaN;
    private static boolean loggedDisplacedOnGpu;
    /**
     * Non-zero displacements drawn by the displacement program.
     */
    private static long programDraws;

    /**
     * @return {@link #programDraws}.
     */
    public static long suspensionProgramDraws() {
        return programDraws;
    }

    /**
     * Queues a split bake's deforming vertices under their {@linkplain SoundstageRenderTypes#undisplaced base} render
     * types: through a displacement pass source when usable, otherwise as a rest-pose mesh.
     *
     * @param pose the pose to draw at.
     */
    private static void deferDeformed(Baked baked, class_4587.class_4665 pose, float displacement) {
        for (Map.Entry<class_1921, List<Vertex>> entry : baked.recorded.entrySet()) {
            List<Vertex> vertices = entry.getValue();
            if (vertices.isEmpty())
                continue;
            class_1921 type = SoundstageRenderTypes.undisplaced(entry.getKey());
            // Failures are remembered under the bake's own render type, the same key deformSources
            // uses, not under the undisplaced type.
            if (DisplacementPass.isUsable() && !baked.noDeformSource.contains(entry.getKey())) {
                DisplacementPass.Source source = baked.deformSources.get(entry.getKey());
                if (source == null) {
                    // A null source marks the type in noDeformSource, so later draws go straight
                    // to the rest-pose mesh without retrying creation.
                    source = uploadDeformSource(type, vertices);
                    if (source == null)
                        baked.noDeformSource.add(entry.getKey());
                    else
                        baked.deformSources.put(entry.getKey(), source);
                }
                if (source != null && !source.isClosed()) {
                    // A source reporting no travels is handed to this frame's displacement pass,
                    // which runs in the flush before the draws.
                    if (!source.hasTravels())
                        FEEDBACK_SOURCES.add(source);
                    Pending queued = pending(type, null, pose, 1F, 1F, 1F);
                    queued.deformSource = source;
                    queued.displacement = displacement;
                    // The slot picks which displaced copy this draw reads for its displacement.
                    queued.slot = source.slotFor(displacement);
                    DEFERRED.add(queued);
                    continue;
                }
            }
            RetainedMesh rest = baked.restDeforming.get(entry.getKey());
            if (rest == null) {
                rest = uploadRest(type, vertices);
                // When no mesh could be built, this type's deforming vertices are not drawn, and
                // the upload is tried again on the next call.
                if (rest == null)
                    continue;
                baked.restDeforming.put(entry.getKey(), rest);
            }
            DEFERRED.add(pending(type, rest, pose, 1F, 1F, 1F));
        }
    }

    /**
     * Uploads recorded vertices as a single retained mesh without overlay.
     *
     * @return {@code null} when no mesh was built.
     */
    private static RetainedMesh uploadRest(class_1921 type, List<Vertex> vertices) {
        return uploadRest(type, vertices, "soundstage rest suspension", 1);
    }

    /**
     * Uploads {@code copies} copies of a retained mesh built from the recorded vertices, without overlay.
     *
     * @return {@code null} when no mesh was built.
     */
    private static RetainedMesh uploadRest(class_1921 type, List<Vertex> vertices, String label, int copies) {
        // A fresh 4 MiB arena (1024 × 1024 × 4 = 4,194,304 bytes) per upload. It is closed in
        // finally, after RetainedMesh.upload has run.
        class_9799 allocation = new class_9799(BAKE_BUFFER_BYTES);
        try {
            class_287 builder = new class_287(allocation, type.method_23033(), type.method_23031());
            for (Vertex v : vertices) {
                builder.method_22912(v.x, v.y, v.z)
                        .method_1336(v.r, v.g, v.b, v.a)
                        .method_22913(v.u, v.vCoord)
                        .method_60796(NoOverlay.U, NoOverlay.V) /* no overlay */
                        .method_22921(v.lightU, v.lightV)
                        .method_22914(v.nx, v.ny, v.nz);
            }
            class_9801 mesh = builder.method_60794();
            return mesh == null ? null : RetainedMesh.upload(label, mesh, copies);
        } finally {
            allocation.close();
        }
    }

    /**
     * Creates a displacement pass source from a part's recorded vertices.
     *
     * @return the source, or {@code null} when it could not be created.
     */
    private static DisplacementPass.Source uploadDeformSource(class_1921 type, List<Vertex> vertices) {
        /* Each vertex's weight is its overlay u over 255. */
        float[] weights = new float[vertices.size()];
        // weights[i] belongs to vertex i in recording order. Overlay u 255 gives 1.0, 0 gives 0.0
        // and 51 gives 0.2.
        for (int i = 0; i < weights.length; i++)
            weights[i] = vertices.get(i).overlayU / 255f;
        /* The vertex layout is read from the format, not assumed. */
        VertexFormat format = type.method_23031();
        // Handed on so the pass can find the position within each vertex of getVertexSize() bytes.
        int positionOffset = format.getOffset(VertexFormatElement.POSITION);
        try {
            return DisplacementPass.create(
                    copies -> {
                        RetainedMesh mesh = uploadRest(type, vertices, copies == 1
                                ? "soundstage rest suspension" : "soundstage displaced suspension", copies);
                        // The throw escapes through DisplacementPass.create to the catch below, so
                        // an empty upload ends as a null source.
                        if (mesh == null)
                            throw new IllegalStateException("no deforming vertices to upload");
                        return mesh;
                    },
                    weights,
                    format.getVertexSize(),
                    positionOffset
            );
        } catch (Throwable t) {
            // Any failure, errors included, falls back to drawing the deforming vertices at rest.
            LOGGER.warn("Soundstage: could not hand a suspension to the displacement pass; it is drawn at rest", t);
            return null;
        }
    }

    /**
     * @return always 0.
     */
    public static long deformedBuilds() {
        return 0L;
    }

    /**
     * @return always 0.
     */
    public static long deformedVertices() {
        return 0L;
    }

    /**
     * @return always 0.
     */
    public static long deformedNanos() {
        return 0L;
    }

    /**
     * Distinct displacements drawn this frame. Cleared by the flush.
     */
    private static final Set<Float> FRAME_DISPLACEMENTS = new HashSet<>();
    /**
     * Frames counted by the flush, and the distinct displacements summed over them.
     */
    private static long displacementFrames;
    private static long displacementValueTotal;
    private static long displacedDrawCount;
    private static volatile boolean probeRequested;
    private static volatile float[] probeResult;
    private static long feedbackDraws;

    /**
     * @return the distinct displacements drawn per frame, averaged.
     */
    public static double displacementValuesPerFrame() {
        // With no frames counted yet, this returns 0 instead of dividing by zero.
        return displacementFrames == 0L ? 0.0
                : (double) displacementValueTotal / displacementFrames;
    }

    /**
     * @return calls to {@link #renderDisplaced} so far.
     */
    public static long displacedDraws() {
        return displacedDrawCount;
    }

    private void drawBuffers(Baked baked, class_4587.class_4665 pose) {
        long startedAt = System.nanoTime();
        meshDrawCount++;
        // Drawn immediately, so the shared scratch matrix is enough even though the next draw
        // overwrites it.
        Matrix4f modelView = DRAW_MATRIX.set(RenderSystem.getModelViewMatrix()).mul(pose.method_23761());
        // NaN means no displacement and passes no offset. Any number, zero included, passes a z
        // offset.
        Vector3f offset = Float.isNaN(pendingDisplacement) ? null : DISPLACEMENT.set(0F, 0F, pendingDisplacement);
        for (Map.Entry<class_1921, RetainedMesh> entry : baked.buffers.entrySet()) {
            // Each buffer is drawn under the type drawnAs maps its baked type to.
            class_1921 type = SoundstageRenderTypes.drawnAs(entry.getKey());
            drawCount++;
            entry.getValue().draw(type, modelView, 1F, 1F, 1F, 1F, offset, 0, lightsTurnedBy(pose.method_23762()));
        }
        drawNanos += System.nanoTime() - startedAt;
    }

    private void replay(Baked baked, class_4587.class_4665 pose, GeometrySink liveSink) {
        replay(baked, pose, liveSink, Float.NaN);
    }

    private void replay(Baked baked, class_4587.class_4665 pose, GeometrySink liveSink, float displacement) {
        meshDrawCount++;
        replayCount++;
        long startedAt = System.nanoTime();
        try {
            replayBody(baked, pose, liveSink, displacement);
        } finally {
            replayNanos += System.nanoTime() - startedAt;
        }
    }

    private void replayBody(Baked baked, class_4587.class_4665 pose, GeometrySink liveSink, float displacement) {
        boolean displaced = !Float.isNaN(displacement);
        // perWeight is the displacement per unit of overlay u. NaN, meaning undisplaced, gives 0,
        // so z stays as recorded.
        float perWeight = displaced ? displacement / 255F : 0F;
        boolean unturned = RigStaging.fault("unturned-lights");
        for (Map.Entry<class_1921, List<Vertex>> entry : baked.recorded.entrySet()) {
            List<Vertex> vertices = entry.getValue();
            if (vertices.isEmpty())
                continue;
            replayVertexCount += vertices.size();
            // Displaced geometry is emitted under its undisplaced base type, and other geometry
            // under the baked type.
            class_1921 type = displaced ? SoundstageRenderTypes.undisplaced(entry.getKey()) : entry.getKey();
            liveSink.emit(type, (emitPose, consumer) -> {
                /* Consecutive vertices often share a normal, so it is only transformed when it changes. */
                float lastNx = Float.NaN, lastNy = Float.NaN, lastNz = Float.NaN;
                for (Vertex v : vertices) {
                    // Each vertex moves along z by its overlay u times displacement/255. With
                    // displacement 0.2, a weight-255 vertex moves by 0.2 and a weight-51 vertex by
                    // 0.04. An undisplaced replay adds 0. Overlay u carried the weight, so a
                    // displaced vertex is emitted with the no-overlay value instead.
                    consumer.method_22918(emitPose.method_23761(), v.x, v.y, v.z + v.overlayU * perWeight)
                            .method_1336(v.r, v.g, v.b, v.a)
                            .method_22913(v.u, v.vCoord)
                            .method_60796(displaced ? NoOverlay.U : v.overlayU,
                                    displaced ? NoOverlay.V : v.overlayV)
                            .method_22921(v.lightU, v.lightV);
                    // The last normal starts as NaN, and NaN compares unequal to everything, so
                    // the first vertex always computes REPLAY_NORMAL.
                    if (v.nx != lastNx || v.ny != lastNy || v.nz != lastNz) {
                        if (unturned)
                            REPLAY_NORMAL.set(v.nx, v.ny, v.nz);
                        else
                            emitPose.method_56820(v.nx, v.ny, v.nz, REPLAY_NORMAL);
                        lastNx = v.nx;
                        lastNy = v.ny;
                        lastNz = v.nz;
                    }
                    consumer.method_22914(REPLAY_NORMAL.x(), REPLAY_NORMAL.y(), REPLAY_NORMAL.z());
                }
            });
        }
    }

    /**
     * Asks the next deferred displaced draw to probe the displacement pass, clearing the previous answer.
     */
    public static void requestSuspensionProbe() {
        // Cleared before the flag is raised, so after a request suspensionProbe returns null until
        // the new answer lands.
        probeResult = null;
        probeRequested = true;
    }

    /**
     * The last probe: {@code {requested, applied, displaced, vertices}}.
     *
     * @return the last answer, or {@code null} when none is available.
     */
    public static float[] suspensionProbe() {
        return probeResult;
    }

    private static void probe(Pending pending) {
        // Cleared first, so one request produces at most one probe, even if the probe throws.
        probeRequested = false;
        try {
            DisplacementPass.Probe answer = DisplacementPass.probe(
                    pending.deformSource(), pending.slot(), pending.displacement());
            probeResult = new float[]{
                    answer.requested(), answer.applied(), answer.displaced() ? 1f : 0f,
                    answer.vertices()
            };
        } catch (Throwable t) {
            LOGGER.warn("Soundstage: the suspension probe failed", t);
            // On failure the requested displacement is kept and the applied value is NaN.
            probeResult = new float[]{pending.displacement(), Float.NaN, 0f, 0f};
        }
    }

    /**
     * @return deferred draws that read displaced copies.
     */
    public static long feedbackDraws() {
        return feedbackDraws;
    }

    /**
     * @return passes run by the displacement pass.
     */
    public static long feedbackPasses() {
        return DisplacementPass.passes();
    }

    /**
     * @return nanoseconds spent in displacement passes.
     */
    public static long feedbackNanos() {
        return DisplacementPass.passNanos();
    }

    /** Enables or disables the displacement pass. */
    public static void setSuspensionFeedback(boolean enabled) {
        DisplacementPass.setEnabled(enabled);
    }

    public static long bakes() {
        return bakeCount;
    }

    public static long draws() {
        return drawCount;
    }

    /**
     * @return nanoseconds spent drawing.
     */
    public static long drawNanos() {
        return drawNanos;
    }

    /**
     * @return meshes drawn or replayed so far.
     */
    public static long meshDraws() {
        return meshDrawCount;
    }

    /**
     * Buffers drawn so far.
     */
    public static long drawCount() {
        return drawCount;
    }

    public static long replayNanos() {
        return replayNanos;
    }

    public static long replays() {
        return replayCount;
    }

    public static long replayedVertices() {
        return replayVertexCount;
    }

    private static long bakeCount;
    private static long drawCount;
    private static long meshDrawCount;
    private static long drawNanos;
    private static long replayCount;
    private static long replayVertexCount;
    private static long replayNanos;

    /**
     * Overlay u value marking a vertex that does not deform.
     */
    private static final int RIGID_WEIGHT = 255;

    /**
     * Runs {@code builder} against a scratch pose and captures its geometry in the given form: recorded vertices, one
     * retained mesh per render type, or retained rigid quads with the deforming quads recorded.
     */
    private Baked bake(BiConsumer<class_4587, GeometrySink> builder, Form form) {
        bakeCount++;
        Baked baked = new Baked();
        // Geometry is baked against a fresh pose stack, so it is stored in the builder's local
        // space and the caller's pose is applied at draw time.
        class_4587 scratch = new class_4587();
        if (form == Form.RECORDED) {
            GeometrySink recordingSink = new GeometrySink() {
                @Override
                public void emit(class_1921 type, Emitter body) {
                    body.accept(scratch.method_23760(), new Recorder(
                            baked.recorded.computeIfAbsent(type, t -> new ArrayList<>())));
                }

                @Override
                public void emitBlockModel(class_1921 type, class_2680 state, int lightmap, int overlay) {
                    // The exception leaves computeIfAbsent without a value, so nothing is cached
                    // for the key.
                    throw new UnsupportedOperationException("Baked block models are not cached static geometry.");
                }
            };
            // Raised for the builder's duration so any render call it makes builds live instead of
            // re-entering the cache mid-insert. It is lowered in finally so a throwing builder
            // does not leave every later frame building live.
            baking++;
            try {
                builder.accept(scratch, recordingSink);
            } finally {
                baking--;
            }
            return baked;
        }
        Map<class_1921, BakeBuilder> active = new LinkedHashMap<>();
        try {
            GeometrySink bakingSink = new GeometrySink() {
                @Override
                public void emit(class_1921 type, Emitter body) {
                    // One builder, with its own 4 MiB arena, serves each render type for the whole
                    // bake, however many emits use that type.
                    class_4588 buffer = active.computeIfAbsent(type, BakeBuilder::new).consumer();
                    if (form == Form.SPLIT) {
                        // A fresh splitter per emit, so a quad never spans two emit calls.
                        QuadSplitter splitter = new QuadSplitter(buffer,
                                baked.recorded.computeIfAbsent(type, t -> new ArrayList<>()));
                        body.accept(scratch.method_23760(), splitter);
                        splitter.finish();
                    } else
                        body.accept(scratch.method_23760(), buffer);
                }

                @Override
                public void emitBlockModel(class_1921 type, class_2680 state, int lightmap, int overlay) {
                    throw new UnsupportedOperationException("Baked block models are not cached static geometry.");
                }
            };
            baking++;
            try {
                builder.accept(scratch, bakingSink);
            } finally {
                baking--;
            }
            for (Map.Entry<class_1921, BakeBuilder> entry : active.entrySet()) {
                class_9801 mesh = entry.getValue().build();
                // A type that emitted no vertices yields null and gets no buffer.
                if (mesh == null)
                    continue; // no geometry for this render type
                baked.buffers.put(entry.getKey(), RetainedMesh.upload("soundstage static mesh", mesh));
            }
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("StaticMesh bake {} split across {} render types: {}", bakeCount,
                        baked.buffers.size(), baked.buffers.keySet());
        } finally {
            // Arenas are closed in finally, after the uploads, and also when the builder throws.
            active.values().forEach(BakeBuilder::close);
        }
        return baked;
    }

    /**
     * Retires every cached bake and empties the cache. Retiring rather than closing, because a queued deferred draw
     * may still read the buffers.
     */
    public void close() {
        // Bakes still read by a queued DEFERRED draw are held in RETIRED until the next flush
        // instead of being closed.
        for (Baked baked : cache.values())
            retire(baked);
        // clear() does not call removeEldestEntry, so each bake is retired only once, in the loop
        // above.
        cache.clear();
    }

    /**
     * One recorded vertex.
     */
    private static final class Vertex {
        float x; float y; float z;
        int r = 255; int g = 255; int b = 255; int a = 255;
        float u; float vCoord;
        int overlayU; int overlayV;
        int lightU; int lightV;
        float nx; float ny; float nz;
    }

    /**
     * Collects emitted quads: a quad whose every vertex is rigid goes to the retained buffer, any other quad is
     * recorded whole.
     */
    private static final class QuadSplitter implements class_4588 {
        private final class_4588 buffer;
        private final List<Vertex> recorded;

        @Override
        public class_4588 method_39415(int argb) {
            return method_1336(argb >> 16 & 0xFF, argb >> 8 & 0xFF,
                    argb & 0xFF, argb >>> 24);
        }

        @Override
        public class_4588 method_75298(float width) {
            /* No-op: line width is not recorded. */
            return this;
        }

        private final Vertex[] quad = new Vertex[4];
        private int held;

        QuadSplitter(class_4588 buffer, List<Vertex> recorded) {
            this.buffer = buffer;
            this.recorded = recorded;
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            // A quad is flushed when the next quad's first vertex arrives, not on its own fourth
            // vertex, because that vertex's colour, UV, overlay, light and normal calls still
            // follow.
            if (held == 4)
                flush();
            Vertex vertex = new Vertex();
            vertex.x = x;
            vertex.y = y;
            vertex.z = z;
            quad[held++] = vertex;
            return this;
        }

        private Vertex current() {
            // An attribute call before a quad's first vertex indexes -1 and throws, so each
            // method_22912 must come first.
            return quad[held - 1];
        }

        /**
         * Flushes the last quad if it is complete.
         */
        void finish() {
            // Only a complete quad is flushed. One to three trailing vertices are dropped, since
            // the next emit uses a fresh splitter.
            if (held == 4)
                flush();
        }

        /**
         * A face either deforms whole or stays whole: a quad with any non-rigid vertex is recorded entirely, otherwise
         * it is written to the retained buffer without overlay.
         */
        private void flush() {
            // Reset before the copy-out. The quad array is reused, but each slot holds a fresh
            // Vertex, so vertices added to recorded are not overwritten by the next quad.
            held = 0;
            boolean rigid = true;
            for (Vertex v : quad)
                if (v.overlayU != RIGID_WEIGHT) {
                    rigid = false;
                    break;
                }
            if (!rigid) {
                Collections.addAll(recorded, quad);
                return;
            }
            for (Vertex v : quad)
                buffer.method_22912(v.x, v.y, v.z)
                        .method_1336(v.r, v.g, v.b, v.a)
                        .method_22913(v.u, v.vCoord)
                        .method_60796(NoOverlay.U, NoOverlay.V)
                        .method_22921(v.lightU, v.lightV)
                        .method_22914(v.nx, v.ny, v.nz);
        }

        @Override
        public class_4588 method_1336(int r, int g, int b, int a) {
            Vertex v = current();
            v.r = r;
            v.g = g;
            v.b = b;
            v.a = a;
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            current().u = u;
            current().vCoord = v;
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            current().overlayU = u;
            current().overlayV = v;
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            current().lightU = u;
            current().lightV = v;
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            current().nx = x;
            current().ny = y;
            current().nz = z;
            return this;
        }
    }

    /**
     * A {@link class_4588} that appends each emitted vertex to a list.
     * <p>
     * Each {@link #method_22912} starts a new vertex; the other attribute calls fill that vertex.
     */
    private static final class Recorder implements class_4588 {
        private final List<Vertex> vertices;
        /**
         * The vertex the attribute calls are currently filling.
         */
        private Vertex current;

        @Override
        public class_4588 method_39415(int argb) {
            return method_1336(argb >> 16 & 0xFF, argb >> 8 & 0xFF,
                    argb & 0xFF, argb >>> 24);
        }

        @Override
        public class_4588 method_75298(float width) {
            /* No-op: line width is not recorded. */
            return this;
        }

        Recorder(List<Vertex> vertices) {
            this.vertices = vertices;
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            // Each vertex is a new object, so the list keeps every vertex's values. Attribute
            // calls before the first method_22912 find current null.
            current = new Vertex();
            current.x = x;
            current.y = y;
            current.z = z;
            vertices.add(current);
            return this;
        }

        @Override
        public class_4588 method_1336(int r, int g, int b, int a) {
            current.r = r;
            current.g = g;
            current.b = b;
            current.a = a;
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            current.u = u;
            current.vCoord = v;
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            current.overlayU = u;
            current.overlayV = v;
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            current.lightU = u;
            current.lightV = v;
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            current.nx = x;
            current.ny = y;
            current.nz = z;
            return this;
        }
    }
}
