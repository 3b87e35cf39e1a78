/*
 * Folds one stereo sample pair into a single 16-bit sample for the chosen channel mode, scaling
 * and then clamping to the short range.
 */
package com.callaza.soundstage.core;

public final class ChannelDownmix {
    private ChannelDownmix() {
    }

    public static short sample(short left, short right, ChannelMode mode) {
        int mixed;
        float scale = 1f;
        switch (mode) {
            case LEFT -> mixed = left;
            case RIGHT -> mixed = right;
            case SURROUND_LEFT -> {
                mixed = left - right;
                scale = 0.6f;
            }
            case SURROUND_RIGHT -> {
                mixed = right - left;
                scale = 0.6f;
            }
            case CENTER -> mixed = (left + right) / 2;
            case LFE -> {
                mixed = (left + right) / 2;
                scale = 3.0f; // boost sub content (~+9.5 dB)
            }
            default -> mixed = (left + right) / 2;
        }
        // Scaling happens in float and truncates back to int. LFE with both inputs at 20000 gives
        // 60000, which is clamped to 32767.
        mixed *= scale;
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixed));
    }
}
