package com.callaza.soundstage.client.render;

/**
 * Whether Sodium's own "unbuilt" answer is kept for sections with no pending update. The Sodium
 * mixin reads {@link #DROPPED} on every {@code scheduleRebuild}, so flipping it takes effect on the
 * next one.
 */
public final class SodiumRebuilds {

    private SodiumRebuilds() {}

    /** True keeps Sodium's answer, so such requests are dropped; false by default. */
    public static volatile boolean DROPPED = false;
}
