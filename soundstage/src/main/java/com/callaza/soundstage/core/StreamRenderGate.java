package com.callaza.soundstage.core;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Gate between the virtual audio bed and real-audio rendering of the same stream. Once the
 * real-audio side has taken ownership, the virtual renderer no longer runs.
 */
public final class StreamRenderGate {

    private boolean audioOwned;

    /**
     * Run the virtual renderer only while audio is not owned; returns whether it ran.
     */
    public synchronized boolean renderVirtual(Runnable renderer) {
        Objects.requireNonNull(renderer, "renderer");
        // No method clears the flag, so once audio is owned the virtual renderer never runs again.
        if (audioOwned) return false;
        renderer.run();
        return true;
    }

    /**
     * Take audio ownership, then run the real-audio renderer under the gate lock.
     */
    public synchronized <T> T renderAudio(Supplier<T> renderer) {
        Objects.requireNonNull(renderer, "renderer");
        // Ownership is taken before the renderer runs, so it stays taken even if the renderer
        // throws. Both methods share the lock, so the two renderers never overlap.
        audioOwned = true;
        return renderer.get();
    }

    /** Whether the real-audio side has taken ownership. */
    public synchronized boolean isAudioOwned() {
        return audioOwned;
    }
}
