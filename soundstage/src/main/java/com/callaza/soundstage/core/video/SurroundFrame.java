package com.callaza.soundstage.core.video;

import com.callaza.soundstage.core.VolumeBoost;

/**
 * One frame of six interleaved channels, split onto the three channel-pair players.
 *
 * <p>The split is a de-interleave: a frame carries 960 samples of L R C LFE Ls Rs, so the pairs
 * fall apart positionally — front is L R, centre and LFE is C LFE, surround is Ls Rs.
 */
public final class SurroundFrame {

    public static final int SAMPLES = 960; // one 20 ms frame at 48 kHz

    private final short[] six = new short[SAMPLES * SurroundBuffer.CHANNELS];

    private final short[] frontPair = new short[SAMPLES * 2];

    private final short[] centrePair = new short[SAMPLES * 2];

    private final short[] surroundPair = new short[SAMPLES * 2];

    /**
     * The backing array is returned; callers fill it in place before applyVolume and split.
     */
    public short[] samples() {
        return six;
    }

    /**
     * Scales the whole 5.1 bed to the receiver's volume, capped at 100; at 100 the samples are left
     * untouched.
     */
    public void applyVolume(int receiverVolume) {
        // Volumes above 100 are treated as 100, so this path never boosts.
        int lava = Math.min(receiverVolume, 100);
        if (lava == 100) {
            return;
        }
        int multiplier = VolumeBoost.lavaPlayerMultiplier(lava);
        for (int i = 0; i < six.length; i++) {
            // The product is clamped to the short range before the cast so loud samples cannot
            // wrap their sign.
            six[i] = lava == 0
                    ? (short) 0
                    : (short) Math.max(-32768, Math.min(32767, six[i] * multiplier / 10000));
        }
    }

    /** Applies the per-sample gains, if any, to all six channels, then de-interleaves the frame
     *  into the three pairs. */
    public void split(double[] gains) {
        if (gains != null) {
            for (int i = 0; i < six.length; i++) {
                // Gains are indexed per sample frame, so all six channels of a frame share one
                // gain; frames past gains.length stay unscaled.
                int sample = i / SurroundBuffer.CHANNELS;
                if (sample < gains.length) {
                    six[i] = VolumeBoost.scaled(six[i], gains[sample]);
                }
            }
        }
        // The pair arrays are rewritten on every call and returned as is by the getters below.
        for (int s = 0; s < SAMPLES; s++) {
            int at = s * SurroundBuffer.CHANNELS;
            frontPair[s * 2] = six[at]; // L
            frontPair[s * 2 + 1] = six[at + 1]; // R
            centrePair[s * 2] = six[at + 2]; // C
            centrePair[s * 2 + 1] = six[at + 3]; // LFE
            surroundPair[s * 2] = six[at + 4]; // Ls
            surroundPair[s * 2 + 1] = six[at + 5]; // Rs
        }
    }

    public short[] front() {
        return frontPair;
    }

    public short[] centreAndLfe() {
        return centrePair;
    }

    public short[] surround() {
        return surroundPair;
    }
}
