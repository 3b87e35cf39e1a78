package com.callaza.soundstage.client.render;

/**
 * Preview and debug overrides for the renderers. Each is read every frame; all are off by default,
 * and a null boxed value means "no override".
 */
public final class RenderPreview {

    private RenderPreview() {}

    /** Skips the blended passes (glass and glows). */
    public static volatile boolean suppressBlendedPasses;

    /** Skips the receiver's camera-facing tube halos. */
    public static volatile boolean suppressTubeHalo;

    /** Draws speakers at full brightness whatever the world light. */
    public static volatile boolean wooferFullBright;

    /** Draws every woofer at rest; wins over {@link #speakerExcursion}. */
    public static volatile boolean wooferPinnedAtRest;

    /** Builds cached geometry live every frame instead of from the cache. */
    public static volatile boolean bypassGeometryCache;

    /** Draws cached geometry by replaying its recorded vertices. */
    public static volatile boolean forceRecordedReplay;

    /** Replaces the measured meter level, clamped to 0..1. */
    public static volatile Float partyLevel;

    /** Replaces the party box's playing state. */
    public static volatile Boolean partyPlaying;

    /** Forces a woofer deflection, clamped to -1..1. */
    public static volatile Float speakerExcursion;

    /** Replaces the receiver's tube glow; above 0.6 it also turns the glow red. */
    public static volatile Float tubeGlow;
}
