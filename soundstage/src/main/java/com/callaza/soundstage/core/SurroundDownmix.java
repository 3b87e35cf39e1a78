package com.callaza.soundstage.core;

import java.util.Collection;

/**
 * Downmix of a 5.1 input (FL FR FC LFE SL SR) into one speaker's mono sample.
 *
 * <p>The centre and each surround fold into the sides at 1/sqrt(2), unless the layout has a
 * speaker of their own for them.
 */
public final class SurroundDownmix {

    /** Interleaved 5.1 channel count of a surround input. */
    public static final int CHANNELS = 6;

    static final float FOLD = 0.70710677f; // 1/sqrt(2)

    /** Gain of the LFE send. */
    static final float SUB_GAIN = 3.0f;

    /** Weight of the LFE channel itself within the LFE send (sqrt 2.5). */
    static final float LFE_IN_BAND_GAIN = 1.5811388f;

    private SurroundDownmix() {}

    /**
     * Which discrete surround channels have their own speaker. A channel that does is not folded
     * into the LEFT/RIGHT outputs.
     */
    public record Layout(boolean centre, boolean surroundLeft, boolean surroundRight) {

        public static final Layout NONE = new Layout(false, false, false);

        public static Layout of(Collection<ChannelMode> modes) {
            return new Layout(modes.contains(ChannelMode.CENTER),
                modes.contains(ChannelMode.SURROUND_LEFT),
                modes.contains(ChannelMode.SURROUND_RIGHT));
        }
    }

    /**
     * One mono sample for {@code mode} from the 6 channels starting at {@code six[at]} (FL FR FC
     * LFE SL SR order). Discrete modes take their channel; LEFT/RIGHT fold in the channels the
     * layout lacks; LFE sums everything into the sub send; any other mode averages left and right.
     */
    public static short sample(short[] six, int at, ChannelMode mode, Layout layout) {
        // at must leave six readable values. Callers step it by CHANNELS per frame.
        float fl = six[at], fr = six[at + 1], c = six[at + 2], lfe = six[at + 3],
            sl = six[at + 4], sr = six[at + 5];
        float value = switch (mode) {
            case CENTER -> c;
            case SURROUND_LEFT -> sl;
            case SURROUND_RIGHT -> sr;
            case LEFT -> left(fl, c, sl, layout);
            case RIGHT -> right(fr, c, sr, layout);
            // Example: FL=FR=1000 with everything else 0 gives 3 * 1000 = 3000. Loud input easily
            // exceeds short range and is clamped below.
            case LFE -> SUB_GAIN * ((fl + fr) / 2 + FOLD * c + FOLD * (sl + sr) / 2 + LFE_IN_BAND_GAIN * lfe);
            // Modes other than the discrete ones and LEFT/RIGHT/LFE get the mean of both folded
            // sides.
            default -> (left(fl, c, sl, layout) + right(fr, c, sr, layout)) / 2;
        };
        // The clamp comes before the cast so overflow saturates instead of wrapping. For example,
        // 40000 becomes 32767.
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
    }

    private static float left(float fl, float c, float sl, Layout layout) {
        // Example with no centre speaker: FL 1000 and C 1000 give 1000 + 707.1, about 1707.
        return fl + (layout.centre() ? 0 : FOLD * c) + (layout.surroundLeft() ? 0 : FOLD * sl);
    }

    private static float right(float fr, float c, float sr, Layout layout) {
        return fr + (layout.centre() ? 0 : FOLD * c) + (layout.surroundRight() ? 0 : FOLD * sr);
    }
}
