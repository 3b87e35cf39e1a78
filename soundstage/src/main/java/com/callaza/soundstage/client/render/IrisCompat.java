package com.callaza.soundstage.client.render;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Reflective Iris interop; every query falls back to the no-Iris answer on failure. */
public final class IrisCompat {
    private IrisCompat() {}

    private static final Logger LOGGER = LoggerFactory.getLogger(IrisCompat.class);
    private static final String API_CLASS = "net.irisshaders.iris.api.v0.IrisApi";

    /** Resolved via reflection so we carry no hard dependency on Iris. */
    private static final Method IN_USE = resolveInUse();
    private static final Object API = resolveApi();
    private static volatile boolean failed = false;

    /** True iff a shader pack is currently active. Always false when Iris is absent. */
    public static boolean isShaderPackInUse() {
        if (IN_USE == null || API == null || failed) return false;
        try {
            // A failed cast or unboxing is caught below like any other reflective failure.
            boolean inUse = (Boolean) IN_USE.invoke(API);
            // The first query that sees a pack registers the queued pipeline copies.
            if (inUse && !copiesApplied) applyCopies();
            return inUse;
        } catch (Throwable t) {
            // Never let the compat path throw. Fail soft: assume no pack, log once.
            failed = true;
            LOGGER.warn("Iris shader-pack query failed; assuming no pack for the rest of the session", t);
            return false;
        }
    }

    // --- pipeline mapping --------------------------------------------------------------
    // Our pipelines are registered with Iris as copies of vanilla pipelines, so a pack
    // draws them with vanilla's programs.

    /** Each queued registration is {vanillaPipeline, ourPipeline}. */
    private static final List<Object[]> COPIES = new ArrayList<>();
    private static boolean copiesApplied = false;

    /** Queues one of our pipelines to be drawn by Iris as the given vanilla pipeline. */
    public static synchronized void drawLike(Object vanilla, Object ours) {
        COPIES.add(new Object[]{vanilla, ours});
        // Re-arms registration, so the next pack query registers every queued pair again, earlier
        // ones included.
        copiesApplied = false;
    }

    /**
     * Registers every queued copy through {@code IrisPipelines.copyPipeline}; a missing
     * method or any failure only logs.
     */
    private static synchronized void applyCopies() {
        // Set first, so a failure below isn't retried on every query; only drawLike re-arms it.
        copiesApplied = true;
        if (COPIES.isEmpty()) return;
        try {
            Class<?> pipelines = Class.forName("net.irisshaders.iris.pipeline.IrisPipelines");
            Method copy = null;
            for (Method method : pipelines.getMethods()) {
                // If several two-parameter overloads exist, the last one listed wins.
                if (method.getName().equals("copyPipeline") && method.getParameterCount() == 2) copy = method;
            }
            if (copy == null) {
                LOGGER.warn("Iris has no IrisPipelines.copyPipeline; Soundstage's own pipelines draw with vanilla's programs under a pack");
                return;
            }
            // Static method, so the receiver is null.
            for (Object[] pair : COPIES) copy.invoke(null, pair[0], pair[1]);
            LOGGER.info("Soundstage: Iris draws {} of Soundstage's pipelines as the vanilla pipelines they copy", COPIES.size());
        } catch (Throwable t) {
            LOGGER.warn("Iris pipeline mapping failed; Soundstage's own pipelines draw with vanilla's programs under a pack", t);
        }
    }

    // --- shadow pass -------------------------------------------------------------------

    private static final Method SHADOWS_ACTIVE = resolveShadowsActive();
    private static volatile boolean shadowQueryFailed = false;

    /** True while the pack renders its shadow pass. Always false off Iris, and after a failed query. */
    static boolean isRenderingShadows() {
        if (SHADOWS_ACTIVE == null || API == null || shadowQueryFailed) return false;
        try {
            return (Boolean) SHADOWS_ACTIVE.invoke(API);
        } catch (Throwable t) {
            // Fail soft: assume no shadow pass.
            shadowQueryFailed = true;
            LOGGER.warn("Iris shadow-pass query failed; assuming no shadow pass for the rest of the session", t);
            return false;
        }
    }

    // --- phase override ----------------------------------------------------------------
    // Iris picks a shader program by the current pipeline's phase; cached geometry can be
    // drawn under the block-entity phase and the previous phase restored afterwards.

    private static final Object BLOCK_ENTITY_PHASE = resolveBlockEntityPhase();
    private static volatile boolean phaseFailed = false;

    /**
     * Switches Iris to the block-entity phase, returning the phase it displaced — null
     * when there is nothing to restore (no Iris, no pipeline, already in that phase, or
     * the lookup failed).
     */
    static Object enterBlockEntityPhase() {
        if (BLOCK_ENTITY_PHASE == null || GET_PHASE == null || SET_PHASE == null || phaseFailed) return null;
        try {
            Object pipeline = currentPipeline();
            if (pipeline == null) return null;
            Object previous = GET_PHASE.invoke(pipeline);
            // Enum constants compare by identity. Returning null here keeps restorePhase from
            // switching away from a phase that was already active.
            if (previous == BLOCK_ENTITY_PHASE) return null;
            SET_PHASE.invoke(pipeline, BLOCK_ENTITY_PHASE);
            return previous;
        } catch (Throwable t) {
            // Don't retry: a failure here would otherwise repeat every frame.
            phaseFailed = true;
            LOGGER.warn("Iris phase override failed; cached geometry will shade as an entity for the rest of the session", t);
            return null;
        }
    }

    /** Restores a phase displaced by {@link #enterBlockEntityPhase}; null is a no-op. */
    static void restorePhase(Object previous) {
        // After any phase failure, restores are skipped too, leaving Iris's phase untouched.
        if (previous == null || SET_PHASE == null || phaseFailed) return;
        try {
            Object pipeline = currentPipeline();
            // The phase is restored on whichever pipeline is current now, which need not be the
            // one entered.
            if (pipeline != null) SET_PHASE.invoke(pipeline, previous);
        } catch (Throwable t) {
            phaseFailed = true;
            LOGGER.warn("Iris phase restore failed; leaving the phase alone for the rest of the session", t);
        }
    }

    private static Object currentPipeline() throws Exception {
        if (GET_PIPELINE_MANAGER == null || GET_PIPELINE == null) return null;
        // getPipelineManager is static, hence the null receiver.
        Object manager = GET_PIPELINE_MANAGER.invoke(null);
        return manager == null ? null : GET_PIPELINE.invoke(manager);
    }

    /**
     * These are only read inside methods, after class initialisation has finished, so being
     * declared after the code that uses them is harmless.
     */
    private static final Method GET_PIPELINE_MANAGER = resolve("net.irisshaders.iris.Iris", "getPipelineManager");
    private static final Method GET_PIPELINE = resolve("net.irisshaders.iris.pipeline.PipelineManager", "getPipelineNullable");
    private static final Method GET_PHASE = resolve("net.irisshaders.iris.pipeline.WorldRenderingPipeline", "getPhase");
    private static final Method SET_PHASE = resolveSetPhase();

    private static Method resolve(String className, String method) {
        try {
            // Only public methods with no parameters are found.
            return Class.forName(className).getMethod(method);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method resolveSetPhase() {
        try {
            Class<?> enumClass = Class.forName("net.irisshaders.iris.pipeline.WorldRenderingPhase");
            return Class.forName("net.irisshaders.iris.pipeline.WorldRenderingPipeline")
                    .getMethod("setPhase", enumClass);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object resolveBlockEntityPhase() {
        try {
            Class<?> phaseClass = Class.forName("net.irisshaders.iris.pipeline.WorldRenderingPhase");
            // A non-enum class yields null here; the resulting exception is caught and the phase
            // stays null.
            for (Object phase : phaseClass.getEnumConstants()) {
                if ("BLOCK_ENTITIES".equals(((Enum<?>) phase).name())) return phase;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static Method resolveShadowsActive() {
        try {
            return Class.forName(API_CLASS).getMethod("isRenderingShadowPass");
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method resolveInUse() {
        try {
            return Class.forName(API_CLASS).getMethod("isShaderPackInUse");
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object resolveApi() {
        try {
            // An absent Iris or a failing getInstance leaves API null, which turns every query
            // into the no-Iris answer.
            return Class.forName(API_CLASS).getMethod("getInstance").invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }
}
