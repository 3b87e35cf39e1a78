package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.vertex.VertexFormat;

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

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Bakes {@code definition}'s geometry and caches it, so that any further call with the same {@code key}
 * reuses the cache.
 */
public final class StaticMesh {

    static final Logger LOGGER = LogUtils.getLogger();

    /// The U and V halves of the packed {@link OverlayTexture#NO_OVERLAY} value.
    private static final class NoOverlay {
        /**
         * The low 16 bits hold U, the high 16 bits V.
         */
        static final int U = OverlayTexture.NO_OVERLAY & 0xFFFF;
        static final int V = OverlayTexture.NO_OVERLAY >> 16;
    }

    /**
     * Scratch model-view matrix for {@link #drawBuffers}.
     */
    private static final Matrix4f DRAW_MATRIX = new Matrix4f();
    /// Scratch offset for {@link #drawBuffers}.
    private static final Vector3f DISPLACEMENT = new Vector3f();

    /// Scratch for the transformed normal on the replay path.
    private static final Vector3f REPLAY_NORMAL = new Vector3f();

    /// 4 MiB for each short lived {@link BufferBuilder}.
    private static final int BAKE_BUFFER_BYTES = 4 * 1024 * 1024;

    private static final int MAX_ENTRIES = 4;

    private final int capacity;

    /// An allocation's backing bytes are owned by the allocation, not the builder draped over it, so it has
    /// to be closed too.
    private static final class BakeBuilder implements AutoCloseable {
        private final ByteBufferBuilder allocation;
        private final BufferBuilder builder;

        BakeBuilder(RenderType type) {
            // Each builder reserves 4 MiB for a single render type.
            allocation = new ByteBufferBuilder(BAKE_BUFFER_BYTES);
            builder = new BufferBuilder(allocation, type.primitiveTopology(), type.format());
        }

        VertexConsumer consumer() {
            return builder;
        }

        MeshData build() {
            return builder.build();
        }

        @Override
        public void close() {
            allocation.close();
        }
    }

    /// Closes a built mesh.
    private static void free(MeshData mesh) {
        mesh.close();
    }

    private record CacheKey(Object key, Form form, boolean extended) {
    }

    private enum Form {
        BUFFERS,
        RECORDED,
        SPLIT
    }

    /**
     * A cache of baked meshes holding up to four keys, evicting the least recently used first.
     */
    public StaticMesh() {
        this(MAX_ENTRIES);
    }

    /**
     * @param capacity how many baked keys to hold before evicting the least recently used one
     */
    public StaticMesh(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Access order: every computeIfAbsent hit moves its key to the tail, so the head is the least
     * recently used. With the default capacity of 4, inserting a fifth key retires the head.
     */
    private final LinkedHashMap<CacheKey, Baked> cache = new LinkedHashMap<>(8, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<CacheKey, Baked> eldest) {
            // The check runs after insertion, so with a capacity below 1 the entry just baked is
            // itself retired at once.
            if (size() <= capacity) return false;
            retire(eldest.getValue());
            return true;
        }
    };

    ///  A deferred draw may hold the retired buffer, so it frees after `flushDeferred`.
    private static final List<Baked> RETIRED = new ArrayList<>();

    private static void retire(Baked baked) {
        // A baked entry whose buffer or displacement source is still used by a queued draw is
        // parked in RETIRED. It is then closed at the end of flushDeferred or by invalidateAll;
        // otherwise it is closed now.
        if (DEFERRED.stream().anyMatch(pending -> drawsFrom(pending, baked))
                || OPAQUE_DEFERRED.stream().anyMatch(pending -> drawsFrom(pending, baked))) {
            RETIRED.add(baked);
        } else {
            baked.close();
        }
    }

    private static boolean drawsFrom(Pending pending, Baked baked) {
        // && binds tighter than ||, so this is true when either the queued buffer or the queued
        // displacement source belongs to the baked entry.
        return pending.buffer != null
                && (baked.buffers.containsValue(pending.buffer)
                || baked.restDeforming.containsValue(pending.buffer))
                || pending.deformSource != null
                && baked.deformSources.containsValue(pending.deformSource);
    }

    private static final class Baked {
        final Map<RenderType, RetainedMesh> buffers = new LinkedHashMap<>();
        /// Rest-position uploads of {@code recorded}, drawn when no displacement source is available.
        final Map<RenderType, RetainedMesh> restDeforming = new LinkedHashMap<>();
        /// Render types whose displacement source could not be created, drawn at rest.
        final Set<RenderType> noDeformSource = new HashSet<>();
        /// Captured vertices per type, for replay or deformation.
        final Map<RenderType, List<Vertex>> recorded = new LinkedHashMap<>();
        /// Displacement pass sources per type, uploaded once and reused.
        final Map<RenderType, DisplacementPass.Source> deformSources = new LinkedHashMap<>();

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
     * Weak keys, so an instance that is never closed does not stay reachable through this set.
     */
    private static final Set<StaticMesh> LIVE = Collections.newSetFromMap(
        new WeakHashMap<>()
    );

    private boolean registered;

    /// How many bakes are in progress; while any is, geometry is built straight into the live sink.
    private static int baking;

    /**
     * Drops every queued draw and closes every live mesh.
     */
    public static void invalidateAll() {
        // The queues are emptied before the meshes are closed, so retire finds no pending draw and
        // closes each mesh at once instead of parking it.
        recycle(DEFERRED);
        recycle(OPAQUE_DEFERRED);
        FEEDBACK_SOURCES.clear();
        // Iterates a snapshot of the weak set rather than the set itself.
        for (StaticMesh mesh : java.util.List.copyOf(LIVE)) {
            mesh.close();
            mesh.registered = false;
        }
        LIVE.clear();
        RETIRED.forEach(Baked::close);
        RETIRED.clear();
    }

    /**
     * Check if geometry must be built live, because a bake is in progress.
     *
     * @return true if we must build

     */
    private static boolean mustBuildLive() {
        return baking > 0;
    }

    /**
     * Whether cached geometry must be replayed into the live stream: with a shader pack or without deferral.
     *
     * @return true if we replay immediate
     */
    private static boolean mustReplay() {
        return IrisCompat.isShaderPackInUse() || !deferralAvailable;
    }

    private static boolean mayDefer() {
        // Nothing is queued during the shadow pass.
        return deferralAvailable && !IrisCompat.isRenderingShadows();
    }

    private Baked cached(
            Object key,
            Form form,
            BiConsumer<PoseStack, GeometrySink> definition
    ) {
        if (!registered) {
            LIVE.add(this);
            registered = true;
        }
        // The shader pack state is part of the key, so toggling it bakes separately rather than
        // reusing the other mode's buffers.
        CacheKey entry = new CacheKey(key, form, IrisCompat.isShaderPackInUse());
        return cache.computeIfAbsent(entry, e -> bake(definition, e.form()));
    }

    private static void defer(
            Baked baked,
            PoseStack.Pose pose,
            float r,
            float g,
            float b) {
        for (Map.Entry<RenderType, RetainedMesh> entry : baked.buffers.entrySet()) {
            DEFERRED.add(pending(entry.getKey(), entry.getValue(), pose, r, g, b));
        }
    }

    /**
     * Queue the rest buffers shifted along z by {@code displacement}.
     */
    private static void deferTranslated(Baked baked, PoseStack.Pose pose, float displacement) {
        if (baked.buffers.isEmpty()) return;
        for (Map.Entry<RenderType, RetainedMesh> entry : baked.buffers.entrySet()) {
            Pending queued = pending(
                    SoundstageRenderTypes.undisplaced(entry.getKey()), entry.getValue(),
                    pose, 1.0F, 1.0F, 1.0F
            );
            // JOML's translate multiplies on the right, so the shift is along the pose's local z.
            queued.modelView.translate(0.0F, 0.0F, displacement);
            DEFERRED.add(queued);
        }
    }


    /**
     * Render the definition using the cache, baking and caching it first if this key is new.
     *
     * @param key        the cache key
     * @param poseStack  the pose the definition is relative to
     * @param liveSink   the sink used while baking or replaying
     * @param definition the geometry
     */
    public void render(
            Object key,
            PoseStack poseStack,
            GeometrySink liveSink,
            BiConsumer<PoseStack, GeometrySink> definition
    ) {
        // Baking
        if (mustBuildLive()) {
            definition.accept(poseStack, liveSink);
            return;
        }

        // With a shader pack, queue the buffers when possible, else replay into the live sink
        if (IrisCompat.isShaderPackInUse()) {
            if (mayDefer()) {
                defer(cached(key, Form.BUFFERS, definition), poseStack.last(), 1.0F, 1.0F, 1.0F);
            } else {
                replay(cached(key, Form.RECORDED, definition), poseStack.last(), liveSink);
            }
            return;
        }

        // Without a shader pack, queue or draw the baked buffers.
        drawBuffers(cached(key, Form.BUFFERS, definition), poseStack.last());
    }

    /**
     * Like {@link #render}, but queued behind the opaque draws.
     *
     * @param key        the cache key
     * @param poseStack  the pose the definition is relative to
     * @param liveSink   the sink used while baking or replaying
     * @param definition the geometry
     */
    public void renderBlended(Object key, PoseStack poseStack, GeometrySink liveSink, BiConsumer<PoseStack, GeometrySink> definition) {
        renderBlended(key, 1.0F, 1.0F, 1.0F, poseStack, liveSink, definition);
    }

    /**
     * As {@link #renderBlended(Object, PoseStack, GeometrySink, BiConsumer)}, but with the colour multiplied by the RGB
     */
    public void renderBlended(
        Object key,
        float r, float g, float b, PoseStack poseStack,
        GeometrySink liveSink,
        BiConsumer<PoseStack, GeometrySink> definition
    ) {
        if (mustBuildLive()) {
            definition.accept(poseStack, tinted(liveSink, r, g, b));
            return;
        }
        // Defer when possible, otherwise replay through the tinted live sink.
        if (!mustReplay() && mayDefer()) {
            defer(cached(key, Form.BUFFERS, definition), poseStack.last(), r, g, b);
            return;
        }
        replay(cached(key, Form.RECORDED, definition), poseStack.last(), tinted(liveSink, r, g, b));
    }

    private static GeometrySink tinted(
            GeometrySink sink, final float r, final float g, final float b
    ) {
        // This is an exact comparison, so any factor not exactly 1 gets the wrapper. An untinted
        // call pays nothing extra per vertex.
        if (r == 1.0F && g == 1.0F && b == 1.0F) return sink; // the common case - no tint
        return new GeometrySink() {
            @Override
            public void emit(RenderType type, Emitter body) {
                sink.emit(type, (pose, consumer) -> body.accept(pose, new Tint(consumer, r, g, b)));
            }

            @Override
            public void emitBlockModel(RenderType type, BlockState state, int light, int overlay) {
                // Block models are passed on without the tint.
                sink.emitBlockModel(type, state, light, overlay);
            }
        };
    }

    /// Forwards everything, but with color scaled by the carried RGB, leaving the alpha alone.
    private record Tint(VertexConsumer delegate, float r, float g, float b) implements VertexConsumer {
        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // Example: red 200 with r 0.5 gives 100.
            delegate.setColor(Math.round(red * r), Math.round(green * g), Math.round(blue * b), alpha);
            return this;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) { delegate.addVertex(x, y, z); return this; }
        @Override
        public VertexConsumer setColor(int argb) { return setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24); }
        @Override
        public VertexConsumer setUv(float u, float v) { delegate.setUv(u, v); return this; }
        @Override
        public VertexConsumer setUv1(int u, int v) { delegate.setUv1(u, v); return this; }
        @Override
        public VertexConsumer setUv2(int u, int v) { delegate.setUv2(u, v); return this; }
        @Override
        public VertexConsumer setNormal(float x, float y, float z) { delegate.setNormal(x, y, z); return this; }
        @Override
        public VertexConsumer setLineWidth(float width) { delegate.setLineWidth(width); return this; }
        @Override
        public VertexConsumer setUv3(float u, float v) { delegate.setUv3(u, v); return this; }
    }


    /**
     * One queued draw.
     */
    private static final class Pending {
        private RenderType type;
        private RetainedMesh buffer;
        private final Matrix4f modelView = new Matrix4f();
        private final Matrix3f normal = new Matrix3f();
        private float r = 1.0F;
        private float g = 1.0F;
        private float b = 1.0F;
        private DisplacementPass.Source deformSource;
        /// The z shift this draw carries.
        private float displacement;
        /// The copy a {@linkplain #deformSource deformed} draw reads from.
        private int slot;

        RenderType type() {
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

    private static final ArrayDeque<Pending> PENDING_POOL = new ArrayDeque<>();

    private static Pending pending(
            RenderType type,
            RetainedMesh buffer,
            PoseStack.Pose pose,
            float r, float g, float b
    ) {
        // Pooled entries keep old matrices and values, so every field is reset below.
        Pending entry = PENDING_POOL.pollLast();
        if (entry == null) entry = new Pending();
        entry.type = type;
        entry.buffer = buffer;
        // The model-view is captured now, because the stack may change before flushDeferred draws
        // the entry.
        entry.modelView.set(RenderSystem.getModelViewStack()).mul(pose.pose());
        entry.normal.set(pose.normal());
        entry.r = r;
        entry.g = g;
        entry.b = b;
        entry.deformSource = null;
        entry.displacement = 0.0F;
        entry.slot = 0;
        return entry;
    }

    private static void recycle(List<Pending> queue) {
        for (Pending entry : queue) {
            // References are cleared so pooled entries do not keep meshes or sources reachable.
            entry.type = null;
            entry.buffer = null;
            entry.deformSource = null;
            PENDING_POOL.add(entry);
        }
        queue.clear();
    }

    private static final List<Pending> DEFERRED = new ArrayList<>();
    /// Sources to displace before the queued draws are flushed.
    private static final List<DisplacementPass.Source> FEEDBACK_SOURCES = new ArrayList<>();
    private static final List<Pending> OPAQUE_DEFERRED = new ArrayList<>();

    /// When false, draws are drawn immediately or replayed instead of queued.
    private static boolean deferralAvailable = true;

    /// Sets whether draws may be queued for {@link #flushDeferred()}.
    ///
    /// @param available whether deferral is available
    public static void setDeferralAvailable(boolean available) {
        deferralAvailable = available;
    }

    private static void flushBatch(RenderType type, List<RetainedMesh.Entry> batch) {
        if (type != null && !batch.isEmpty()) RetainedMesh.drawBatch(type, batch);
        batch.clear();
    }

    /**
     * Draw the queued geometry in the block entity phase: the opaque queue first, then the rest,
     * batching consecutive draws of the same render type.
     */
    public static void flushDeferred() {
        // Feedback sources are only added alongside a DEFERRED entry, so empty queues leave
        // nothing to displace. RETIRED meshes wait for a later flush that has draws, or for
        // invalidateAll.
        if (DEFERRED.isEmpty() && OPAQUE_DEFERRED.isEmpty()) return;
        Object previousPhase = IrisCompat.enterBlockEntityPhase();
        try {

            // Displace the feedback sources before any draw reads them.
            if (!FEEDBACK_SOURCES.isEmpty()) DisplacementPass.displaceAll(FEEDBACK_SOURCES);

            RenderType batchType = null;
            List<RetainedMesh.Entry> batch = new ArrayList<>();
            for (Pending pending : OPAQUE_DEFERRED) {
                // Types are compared by reference and only consecutive draws are batched, so
                // interleaved types start a new batch each time.
                if (batchType != pending.type()) {
                    flushBatch(batchType, batch);
                    batchType = pending.type();
                }
                batch.add(new RetainedMesh.Entry(
                        pending.buffer(), pending.modelView(),
                        pending.r(), pending.g(), pending.b(), 1.0F,
                        new Vector3f(0.0F, 0.0F, pending.displacement()),
                        0, pending.normal()));
            }
            flushBatch(batchType, batch);

            batchType = null;
            for (Pending pending : DEFERRED) {
                DisplacementPass.Source source = pending.deformSource();
                if (source != null) {
                    // A source closed after the draw was queued is skipped.
                    if (source.isClosed()) continue;
                    RetainedMesh mesh;
                    int copy;
                    if (source.displaced()) {
                        mesh = source.copies();
                        copy = pending.slot();
                    } else {
                        // Not displaced: draw the rest mesh.
                        mesh = source.rest;
                        copy = 0;
                    }
                    if (batchType != pending.type()) {
                        flushBatch(batchType, batch);
                        batchType = pending.type();
                    }
                    batch.add(new RetainedMesh.Entry(
                            mesh, pending.modelView(),
                            1.0F, 1.0F, 1.0F, 1.0F, null,
                            copy, pending.normal()));
                    continue;
                }
                // An entry with neither a source nor a buffer is skipped.
                if (pending.buffer() == null) continue;
                if (batchType != pending.type()) {
                    flushBatch(batchType, batch);
                    batchType = pending.type();
                }
                batch.add(new RetainedMesh.Entry(
                        pending.buffer(), pending.modelView(),
                        pending.r(), pending.g(), pending.b(), 1.0F, null,
                        0, pending.normal()));
            }
            flushBatch(batchType, batch);
        } finally {
            // Return every queued entry and free retired meshes, even if drawing failed.
            FEEDBACK_SOURCES.forEach(DisplacementPass.Source::endFrame);
            FEEDBACK_SOURCES.clear();
            recycle(OPAQUE_DEFERRED);
            IrisCompat.restorePhase(previousPhase);
            recycle(DEFERRED);
            RETIRED.forEach(Baked::close);
            RETIRED.clear();
        }
    }

    /**
     * Render geometry whose weighted vertices are shifted along z by {@code displacement}.
     *
     * @param key          the cache key
     * @param displacement the shift from rest
     * @param poseStack    the pose the definition is relative to
     * @param liveSink     the sink used while baking or replaying
     * @param restBuilder  the at-rest definition, baked and cached
     * @param liveBuilder  the definition built straight into {@code liveSink} while a bake is in progress
     */
    public void renderDisplaced(
            Object key,
            float displacement,
            PoseStack poseStack,
            GeometrySink liveSink,
            BiConsumer<PoseStack, GeometrySink> restBuilder,
            BiConsumer<PoseStack, GeometrySink> liveBuilder) {
        if (mustBuildLive()) {
            liveBuilder.accept(poseStack, liveSink);
            return;
        }
        // The displacement shader applies the offset to the baked buffers.
        if (!mustReplay() && SoundstageRenderTypes.spiderShaderReady()) {
            Baked baked = cached(key, Form.BUFFERS, restBuilder);
            // Logged once.
            if (!loggedDisplacedOnGpu) {
                loggedDisplacedOnGpu = true;
                LOGGER.info("Soundstage: driver suspension drawn by the displacement program");
            }
            // Handed to drawBuffers through a static field. It must be reset to NaN afterwards, or
            // later render calls would draw displaced.
            pendingDisplacement = displacement;
            drawBuffers(baked, poseStack.last());
            pendingDisplacement = Float.NaN;
            return;
        }
        if (mayDefer()) {
            Baked split = cached(key, Form.SPLIT, restBuilder);
            // Buffered quads all have overlay U 255, which is weight 1. They therefore move by the
            // whole displacement and are drawn from the baked buffer with a z translation, while
            // weighted vertices go through deferDeformed.
            deferTranslated(split, poseStack.last(), displacement);
            deferDeformed(split, poseStack.last(), displacement);
        } else {
            // Shift the recorded vertices on the CPU.
            replay(cached(key, Form.RECORDED, restBuilder), poseStack.last(), liveSink, displacement);
        }
    }

    /**
     * The offset {@link #drawBuffers} applies, NaN when none.
     */
    private static float pendingDisplacement = Float.NaN;

    /**
     * Whether the GPU displacement path has been logged yet.
     */
    private static boolean loggedDisplacedOnGpu;

    /**
     * Number of bakes so far, for the debug log.
     */
    private static long bakeCount;

    /// Overlay U of a vertex that does not move with the displacement.
    private static final int RIGID_WEIGHT = 255;

    /**
     * Queue the recorded weighted vertices, deformed by the displacement pass when possible,
     * else drawn at rest.
     */
    private static void deferDeformed(
            Baked baked, PoseStack.Pose pose, float displacement) {
        for (Map.Entry<RenderType, List<Vertex>> entry : baked.recorded.entrySet()) {
            List<Vertex> vertices = entry.getValue();
            if (vertices.isEmpty()) continue;
            RenderType type = SoundstageRenderTypes.undisplaced(entry.getKey());
            if (DisplacementPass.isUsable()
                    && !baked.noDeformSource.contains(entry.getKey())) {

                DisplacementPass.Source source = baked.deformSources.get(entry.getKey());
                if (source == null) {
                    source = uploadDeformSource(type, vertices);
                    // A failed creation is remembered, so later frames draw this type at rest
                    // without retrying.
                    if (source == null) baked.noDeformSource.add(entry.getKey());
                    else baked.deformSources.put(entry.getKey(), source);
                }
                if (source != null && !source.isClosed()) {
                    // Sources without travels are displaced by flushDeferred before any draw reads
                    // them.
                    if (!source.hasTravels()) FEEDBACK_SOURCES.add(source);
                    Pending queued =
                            pending(type, null, pose, 1.0F, 1.0F, 1.0F);
                    queued.deformSource = source;
                    queued.displacement = displacement;
                    // The slot picks which uploaded copy this draw reads once the source has been
                    // displaced.
                    queued.slot = source.slotFor(displacement);
                    DEFERRED.add(queued);
                    continue;
                }
            }
            RetainedMesh rest = baked.restDeforming.get(entry.getKey());
            if (rest == null) {
                rest = uploadRest(type, vertices);
                // No mesh was built for these vertices, so this type is not drawn this frame.
                if (rest == null) continue;
                baked.restDeforming.put(entry.getKey(), rest);
            }
            DEFERRED.add(pending(type, rest, pose, 1.0F, 1.0F, 1.0F));
        }
    }

    /**
     * Upload the recorded vertices in their rest position, or null when the builder produced no mesh.
     */
    private static RetainedMesh uploadRest(RenderType type, List<Vertex> vertices) {
        return uploadRest(type, vertices, "soundstage rest suspension", 1);
    }

    private static RetainedMesh uploadRest(RenderType type, List<Vertex> vertices, String label, int copies) {
        ByteBufferBuilder allocation = new ByteBufferBuilder(BAKE_BUFFER_BYTES);
        try {
            BufferBuilder builder = new BufferBuilder(allocation, type.primitiveTopology(), type.format());
            for (Vertex v : vertices) {

                builder.addVertex(v.x, v.y, v.z)
                        .setColor(v.r, v.g, v.b, v.a)
                        .setUv(v.u, v.v)

                        .setUv1(NoOverlay.U, NoOverlay.V)

                        .setUv2(v.lightU, v.lightV)
                        .setNormal(v.nx, v.ny, v.nz);

            }
            MeshData mesh = builder.build();
            // Upload before the allocation is closed.
            return mesh == null ? null : RetainedMesh.upload(label, mesh, copies);
        } finally {
            allocation.close();
        }
    }

    /**
     * Create a displacement pass source from the vertices, each weighted by its overlay U,
     * or null when that fails.
     */
    private static DisplacementPass.Source uploadDeformSource(RenderType type, List<Vertex> vertices) {
        float[] weights = new float[vertices.size()];
        // Example: overlay U 255 gives weight 1.0 and moves fully; 0 gives 0.0 and stays at rest.
        for (int i = 0; i < weights.length; i++) weights[i] = vertices.get(i).u1 / (float) RIGID_WEIGHT;
        VertexFormat format = type.format();
        int positionOffset = format.getElement("Position").offset();
        // Any failure in creating the source, including the throw in the factory below, is logged
        // and turned into null.
        try {
            return DisplacementPass.create(
                copies -> {
                    RetainedMesh mesh = uploadRest(
                        type, vertices,
                        copies == 1 ? "soundstage rest suspension" : "soundstage displaced suspension",
                        copies
                    );
                    if (mesh == null) throw new IllegalStateException("no deforming vertices to upload");
                    return mesh;
                }, weights, format.getVertexSize(), positionOffset
            );
        } catch (Throwable t) {
            LOGGER.warn("Soundstage: could not hand a suspension to the displacement pass; it is drawn at rest", t);
            return null;
        }
    }

    private void drawBuffers(Baked baked, PoseStack.Pose pose) {
        // Only used when drawing immediately; queued draws capture their own matrix in pending.
        Matrix4f modelView = DRAW_MATRIX.set(RenderSystem.getModelViewMatrixCopy()).mul(pose.pose());
        Vector3f offset = Float.isNaN(pendingDisplacement)
                ? null : DISPLACEMENT.set(0.0F, 0.0F, pendingDisplacement);
        for (Map.Entry<RenderType, RetainedMesh> entry : baked.buffers.entrySet()) {
            RenderType type = entry.getKey();
            // Queue for flushDeferred when possible, else draw now.
            if (deferralAvailable) {
                Pending queued = pending(
                        type, entry.getValue(), pose, 1.0F, 1.0F, 1.0F);
                // The offset travels to flushDeferred in the entry's displacement field.
                queued.displacement = offset == null ? 0.0F : offset.z;
                OPAQUE_DEFERRED.add(queued);
            } else {
                entry.getValue().draw(
                        type, modelView, 1.0F, 1.0F, 1.0F, 1.0F, offset,
                        0, pose.normal());
            }
        }
    }

    private void replay(
        Baked baked, PoseStack.Pose pose, GeometrySink liveSink
    ) {
        replay(baked, pose, liveSink, Float.NaN);
    }

    private void replay(
        Baked baked, PoseStack.Pose pose, GeometrySink liveSink, float displacement
    ) {
        // When displaced, each vertex moves along z by its overlay U weight times displacement / 255.
        boolean displaced = !Float.isNaN(displacement);
        // Example: displacement 0.5 and overlay U 128 move a vertex 128 * 0.5 / 255 ≈ 0.251 along
        // z, while overlay U 255 moves it the full 0.5. Undisplaced, perWeight is 0 and z is
        // unchanged.
        float perWeight = displaced ? displacement / 255.0F : 0.0F;
        for (Map.Entry<RenderType, List<Vertex>> entry : baked.recorded.entrySet()) {
            List<Vertex> vertices = entry.getValue();
            if (vertices.isEmpty()) continue;
            // The offset is already in the positions, so the undisplaced type is used.
            RenderType type = displaced
                    ? SoundstageRenderTypes.undisplaced(entry.getKey()) : entry.getKey();

            liveSink.emit(
                    type, (emitPose, consumer) -> {
                        float lastNx = Float.NaN;
                        float lastNy = Float.NaN;
                        float lastNz = Float.NaN;
                        for (Vertex v : vertices) {
                            consumer.addVertex(emitPose.pose(), v.x, v.y, v.z + v.u1 * perWeight)
                                    .setColor(v.r, v.g, v.b, v.a)
                                    .setUv(v.u, v.v)

                                    .setUv1(
                                            displaced ? NoOverlay.U : v.u1,
                                            displaced ? NoOverlay.V : v.v1
                                    )

                                    .setUv2(v.lightU, v.lightV);

                            // NaN never equals anything, so the first vertex always transforms its
                            // normal. After that the transform runs only when the normal changes,
                            // and REPLAY_NORMAL keeps the last result in between.
                            if (v.nx != lastNx || v.ny != lastNy || v.nz != lastNz) {
                                emitPose.transformNormal(v.nx, v.ny, v.nz, REPLAY_NORMAL);
                                lastNx = v.nx;
                                lastNy = v.ny;
                                lastNz = v.nz;
                            }
                            consumer.setNormal(REPLAY_NORMAL.x(), REPLAY_NORMAL.y(), REPLAY_NORMAL.z());
                        }
                    }
            );
        }
    }

    private Baked bake(BiConsumer<PoseStack, GeometrySink> definition, Form form) {
        bakeCount += 1L;
        // A bake builds into its own fresh scratch pose.
        Baked baked = new Baked();
        // A fresh stack starts at identity, so baked geometry stays in the definition's local
        // space and the pose is applied when drawn.
        PoseStack scratch = new PoseStack();

        // The recorded form captures the vertices rather than a build, see {@link #replay}.
        if (form == Form.RECORDED) {
            GeometrySink recordingSink = new GeometrySink() {
                @Override
                public void emit(RenderType type, Emitter body) {
                    body.accept(
                            scratch.last(),
                            new Recorder(baked.recorded.computeIfAbsent(type, t -> new ArrayList<>()))
                    );
                }

                @Override
                public void emitBlockModel(
                        RenderType type, BlockState state, int light, int overlay) {
                    // A definition cannot emit block models while being baked; doing so makes the
                    // bake throw.
                    throw new UnsupportedOperationException("Baked block models are not cached static geometry.");
                }
            };
            // While the counter is raised, any render call made from inside the definition builds
            // into the sink it was given. It never reaches the cache, which is in the middle of
            // computeIfAbsent and must not be modified there.
            baking++;
            try {
                definition.accept(scratch, recordingSink);
            } finally {
                baking--;
            }
            return baked;
        }

        // There is one builder per render type, created on first emit. Insertion order keeps the
        // upload order the same as the emission order.
        Map<RenderType, BakeBuilder> active = new LinkedHashMap<>();
        try {
            GeometrySink bakingSink = new GeometrySink() {
                @Override
                public void emit(RenderType type, Emitter body) {
                    VertexConsumer buffer = active.computeIfAbsent(type, BakeBuilder::new).consumer();
                    if (form == Form.SPLIT) {
                        // Rigid quads go into the buffer, weighted ones are recorded.
                        QuadSplitter splitter = new QuadSplitter(
                                buffer,
                                baked.recorded.computeIfAbsent(type, t -> new ArrayList<>())
                        );
                        body.accept(scratch.last(), splitter);

                        // Only a complete quad is flushed; a trailing group of fewer than four
                        // vertices from this emit is dropped.
                        splitter.finish();

                    } else {

                        body.accept(scratch.last(), buffer);

                    }
                }

                @Override
                public void emitBlockModel(
                        RenderType type,
                        BlockState state,
                        int light,
                        int overlay) {
                    throw new UnsupportedOperationException("Baked block models are not cached static geometry.");
                }
            };
            baking++;
            try {
                definition.accept(scratch, bakingSink);
            } finally {
                baking--;
            }


            for (Map.Entry<RenderType, BakeBuilder> entry : active.entrySet()) {
                MeshData mesh = entry.getValue().build();
                // A type that emitted no vertices is left out of buffers.
                if (mesh == null) continue;
                baked.buffers.put(entry.getKey(), RetainedMesh.upload("soundstage static mesh", mesh));
            }
            if (LOGGER.isDebugEnabled()) LOGGER.debug(
                    "StaticMesh bake {} split across {} render types: {}",
                    bakeCount, baked.buffers.size(), baked.buffers.keySet()
            );
        } finally {
            // Every builder is closed even if the definition threw; the uploads have already
            // happened by then.
            active.values().forEach(BakeBuilder::close);
        }
        return baked;
    }

    /**
     * Releases every cached mesh, keeping those a queued draw still uses until the next flush.
     */
    public void close() {
        // Meshes a queued draw still uses wait in RETIRED until the next flush.
        for (Baked baked : cache.values()) retire(baked);
        cache.clear();
    }

    /**
     * One recorded vertex, exactly as the bake's definition supplied it.
     */
    private static final class Vertex {
        float x;
        float y;
        float z;
        /**
         * Attributes never set keep their defaults: opaque white, and zero elsewhere.
         */
        int r = 255;
        int g = 255;
        int b = 255;
        int a = 255;
        float u;
        float v;
        int u1;
        int v1;
        int lightU;
        int lightV;
        float nx;
        float ny;
        float nz;
    }

    /**
     * Collects vertices four at a time, writing rigid quads to the buffer and recording the others.
     */
    private static final class QuadSplitter implements VertexConsumer {
        private final VertexConsumer buffer;
        private final List<Vertex> recorded;
        private final Vertex[] quad = new Vertex[4];
        private int held;

        QuadSplitter(VertexConsumer buffer, List<Vertex> recorded) {
            this.buffer = buffer;
            this.recorded = recorded;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // A quad is classified only when the fifth vertex arrives or finish is called, because
            // the setters that follow addVertex still have to fill in the fourth vertex's overlay,
            // and so its weight.
            if (held == 4) flush();
            Vertex vertex = new Vertex();
            vertex.x = x;
            vertex.y = y;
            vertex.z = z;
            quad[held++] = vertex;
            return this;
        }

        /**
         * Setters must follow an addVertex; with no vertex held this index is -1 and throws.
         */
        private Vertex current() {
            return quad[held - 1];
        }

        /**
         * Flushes the last quad if it is complete.
         */
        void finish() {
            if (held == 4) flush();
        }

        private void flush() {
            held = 0;
            boolean rigid = true;
            for (Vertex v : quad) {
                if (v.u1 != RIGID_WEIGHT) {
                    rigid = false;
                    break;
                }
            }
            if (!rigid) {
                // If any of the four vertices is weighted, the whole quad is recorded, so recorded
                // lists only ever hold whole quads. Each slot holds a fresh Vertex from addVertex,
                // so reusing the array later does not change what was recorded.
                Collections.addAll(recorded, quad);
                return;
            }
            for (Vertex v : quad) {
                buffer.addVertex(v.x, v.y, v.z)
                        .setColor(v.r, v.g, v.b, v.a)
                        .setUv(v.u, v.v)
                        .setUv1(NoOverlay.U, NoOverlay.V)
                        .setUv2(v.lightU, v.lightV)
                        .setNormal(v.nx, v.ny, v.nz);
            }
        }


        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            Vertex v = current();
            v.r = r;
            v.g = g;
            v.b = b;
            v.a = a;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            current().u = u;
            current().v = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            current().u1 = u;
            current().v1 = v;
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            current().lightU = u;
            current().lightV = v;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            current().nx = x;
            current().ny = y;
            current().nz = z;
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) { return setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24); }
        /**
         * Line width and the third UV set are not recorded.
         */
        @Override
        public VertexConsumer setLineWidth(float width) { return this; }
        @Override
        public VertexConsumer setUv3(float u, float v) { return this; }
    }

    /**
     * Captures each {@linkplain Vertex vertex} a definition emits, in emission order, for {@link #replay}.
     */
    private static final class Recorder implements VertexConsumer {
        private final List<Vertex> vertices;
        private Vertex current;

        Recorder(List<Vertex> vertices) {
            this.vertices = vertices;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            current = new Vertex();
            current.x = x;
            current.y = y;
            current.z = z;
            vertices.add(current);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Setters before the first addVertex find current null and throw.
            current.r = r;
            current.g = g;
            current.b = b;
            current.a = a;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            current.u = u;
            current.v = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            current.u1 = u;
            current.v1 = v;
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            current.lightU = u;
            current.lightV = v;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            current.nx = x;
            current.ny = y;
            current.nz = z;
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) { return setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24); }
        @Override
        public VertexConsumer setLineWidth(float width) { return this; }
        @Override
        public VertexConsumer setUv3(float u, float v) { return this; }
    }
}
