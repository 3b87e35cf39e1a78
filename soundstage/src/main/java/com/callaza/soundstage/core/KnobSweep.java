package com.callaza.soundstage.core;

/**
 * Engine-agnostic core of the knob's rotation: the 0..1 display value sweeps the knob's
 * 270° travel, centred on the middle value.
 */
public final class KnobSweep {

    /** The knob's total travel (degrees). */
    public static final float SWEEP_DEGREES = 270f;

    private KnobSweep() {
    }

    /** Clockwise rotation in degrees from centre for the 0..1 display value. */
    public static float clockwiseDegrees(float value) {
        float clamped = Math.max(0f, Math.min(1f, value));
        // Example: 0 gives -135°, 0.5 gives 0°, 1 gives +135°.
        return (clamped - 0.5f) * SWEEP_DEGREES;
    }

    /**
     * The pointer direction for the value as a unit vector {sin, cos} of the rotation.
     */
    public static float[] direction(float value) {
        double radians = Math.toRadians(clockwiseDegrees(value));
        // 0° points along +y, and clockwise turns toward +x. Example: value 1 gives about {0.707,
        // -0.707}.
        return new float[] {(float) Math.sin(radians), (float) Math.cos(radians)};
    }
}
