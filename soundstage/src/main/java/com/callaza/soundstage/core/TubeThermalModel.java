package com.callaza.soundstage.core;

/**
 * First-order heat-soak of the amplifier tubes, driven by the music itself.
 *
 * <p>The model tracks instantaneous programme energy — stereo RMS, scaled by how hard the amplifier
 * has to work to power the connected speakers — and integrates it on a thermal time constant. A
 * hard transient lifts the plate a little; sustained loud program builds it toward red-hot; a long
 * lull cools it back off. Connected speakers raise the achievable ceiling, but do not heat the
 * tubes when nothing is playing.
 */
public final class TubeThermalModel {

    /** Idle filament warmth, so the tubes always read as powered and lit, never dead black. */
    public static final float FILAMENT_GLOW = 0.12F;

    /** Heating time constant, seconds. */
    public static final float HEAT_TAU_SECONDS = 1.6F;

    /** Cooling time constant, seconds (slower than heating). */
    public static final float COOL_TAU_SECONDS = 4.5F;

    /** Plate temperature in [0,1] above which the red-glow shift starts. */
    public static final float REDPLATE_THRESHOLD = 0.82F;

    /** Plate temperature in [0,1]: 0 cold, 1 fully red-hot. */
    private volatile float plateTemperature = 0F;

    /**
     * Instantaneous drive in [0,1] from the stereo RMS pair (left/right in 0..1) and how many
     * speakers currently draw power. RMS carries the loudness/energy; the speaker term only raises
     * the ceiling the amplifier can deliver into.
     */
    public static float drive(float leftRms, float rightRms, int connectedSinks) {
        float energy = (leftRms * leftRms + rightRms * rightRms) * 0.5F; // 0..~1 power proxy
        // Negative counts act as 0. 0 sinks give 0 and 3 sinks give 1 - e^-1 ≈ 0.63, approaching 1
        // as sinks are added.
        float loadFactor = 1F - (float) Math.exp(-Math.max(0, connectedSinks) / 3F); // 0 → 1 with more speakers
        // The multiplier spans 0.55 to 1.30, and silence always gives 0. For example, RMS 0.8 on
        // both sides gives energy 0.64, and with 3 sinks that is 0.64 × 1.024 ≈ 0.655.
        return Math.min(1F, energy * (0.55F + 0.75F * loadFactor));
    }

    /**
     * Advances the thermal state by {@code deltaSeconds} toward {@code drive} (0..1). Heats quickly,
     * cools slowly (asymmetric first-order filter).
     */
    public void advance(float drive, float deltaSeconds) {
        // Zero or negative steps leave the state unchanged.
        if (deltaSeconds <= 0F) {
            return;
        }
        float target = Math.max(0F, Math.min(1F, drive));
        float tau = target > plateTemperature ? HEAT_TAU_SECONDS : COOL_TAU_SECONDS;
        // The exact exponential step makes the result independent of call rate. A 1.6 s step while
        // heating covers about 63% of the gap.
        float alpha = 1F - (float) Math.exp(-deltaSeconds / tau);
        // Other threads see the latest value through the volatile field, but this
        // read-modify-write is not atomic across concurrent advance calls.
        plateTemperature += (target - plateTemperature) * alpha;
    }

    /** Current plate temperature, 0..1. */
    public float plateTemperature() {
        return plateTemperature;
    }

    /** Filament glow intensity, 0..1 — idle warmth plus the programme-driven swell. */
    public float glow() {
        // This ranges from 0.12 when cold to 1.0 at plate temperature 1.
        return FILAMENT_GLOW + (1F - FILAMENT_GLOW) * plateTemperature;
    }

    /** Red-hot blend, 0..1 above {@link #REDPLATE_THRESHOLD}; 0 below. */
    public float redness() {
        // For example, a plate temperature of 0.91 gives a redness of 0.5.
        return plateTemperature <= REDPLATE_THRESHOLD
                ? 0F
                : (plateTemperature - REDPLATE_THRESHOLD) / (1F - REDPLATE_THRESHOLD);
    }

    /** Snaps back to cold. */
    public void reset() {
        plateTemperature = 0F;
    }
}
