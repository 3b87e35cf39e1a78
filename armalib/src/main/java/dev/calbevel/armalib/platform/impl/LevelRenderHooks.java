package dev.calbevel.armalib.platform.impl;

import dev.calbevel.armalib.core.event.Event;
import dev.calbevel.armalib.platform.client.event.LevelRenderContext;
import dev.calbevel.armalib.platform.client.event.LevelRenderEvents;

import net.minecraft.client.Camera;

/// The per-frame bridge between the render hooks and [LevelRenderEvents]: holds the camera and
/// matrices the level render captured and fires one stage on demand.
public final class LevelRenderHooks {
    /**
     * These are reused across frames. [begin] copies into them, so later changes to the caller's
     * matrices do not leak in.
     */
    private static final org.joml.Matrix4f MODEL_VIEW = new org.joml.Matrix4f();
    private static final org.joml.Matrix4f PROJECTION = new org.joml.Matrix4f();
    /**
     * Null until the first [begin], and [fire] drops stages while it is null. It is never reset
     * here, so after the first frame it keeps the last camera.
     */
    private static Camera camera;
    private static Object openPass;
    private static Object itemColour;
    private static Object itemDepth;

    private LevelRenderHooks() {
    }

    /// Stores the currently open render pass. Typed as Object so callers need not name the
    /// pass type.
    public static void openPass(Object pass) {
        openPass = pass;
    }

    /// Stores the colour and depth targets an item view renders into, typed as Object like
    /// [openPass].
    public static void itemTarget(Object colour, Object depth) {
        itemColour = colour;
        itemDepth = depth;
    }

    public static Object itemColour() {
        return itemColour;
    }

    public static Object itemDepth() {
        return itemDepth;
    }

    public static Object openPass() {
        return openPass;
    }

    /// Captures the camera and copies of the matrices the frame starts with.
    public static void begin(Camera frameCamera,
                             org.joml.Matrix4f modelView, org.joml.Matrix4f projection) {
        camera = frameCamera;
        MODEL_VIEW.set(modelView);
        PROJECTION.set(projection);
    }

    /// Fires [stage] with copies of the captured matrices; dropped until a level render has begun,
    /// or when no one listens.
    public static void fire(Event<LevelRenderEvents.Stage> stage) {
        // Read once, so the null check and the context use the same camera.
        Camera frameCamera = camera;
        if (frameCamera == null || stage.isEmpty()) return;
        // Each listener gets fresh matrix copies, so edits by one listener reach neither the next
        // listener nor the stored frame matrices.
        stage.invoke(l -> l.on(new LevelRenderContext(
                new org.joml.Matrix4f(MODEL_VIEW), new org.joml.Matrix4f(PROJECTION), frameCamera)));
    }
}
