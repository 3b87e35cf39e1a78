package com.callaza.soundstage.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Loudness levelling. */
class LoudnessLevellerTest {

    @Test
    void loudAndQuietTracksEndAtOneLevelWithoutJumps() {
        double loud = heardAfter(new LoudnessLeveller(), 0.5, 1.0, 10);
        double quiet = heardAfter(new LoudnessLeveller(), 0.1, 1.0, 10);
        // 14 dB apart going in, within 1 dB coming out.
        assertEquals(0, 20 * Math.log10(loud / quiet), 1.0);
    }

    @Test
    void theSliderStillSetsTheLevel() {
        // The PCM arrives already scaled by the slider's gain, which the leveller is told.
        double full = heardAfter(new LoudnessLeveller(), 0.5, 1.0, 10);
        double half = heardAfter(new LoudnessLeveller(), 0.5 * 0.5, 0.5, 10);
        assertEquals(0.5, half / full, 0.02);
    }

    @Test
    void silenceHoldsTheGain() {
        LoudnessLeveller leveller = new LoudnessLeveller();
        double gain = heardAfter(leveller, 0.1, 1.0, 10) / 0.1;
        heardAfter(leveller, 0.0, 1.0, 10);
        assertEquals(gain, leveller.gains(tone(0.1, 0), 1.0)[959], gain * 0.01);
    }

    /**
     * Feeds a 1 kHz tone of the given peak for the given seconds and returns the last frame's
     * peak after the leveller's gains, checking on the way that no frame moves the gain by more
     * than a fraction of a decibel.
     */
    private static double heardAfter(LoudnessLeveller leveller, double peak, double slider, int seconds) {
        double heard = 0;
        double lastGain = Double.NaN;
        for (int f = 0; f < seconds * 50; f++) {
            double[] gains = leveller.gains(tone(peak, f), slider);
            if (Double.isNaN(lastGain)) lastGain = gains[0];
            assertTrue(Math.abs(20 * Math.log10(gains[959] / lastGain)) < 0.2);
            lastGain = gains[959];
            heard = peak * gains[959];
        }
        return heard;
    }

    /** 20 ms of a 1 kHz stereo tone, big-endian as lavaplayer hands it over. */
    private static byte[] tone(double peak, int frame) {
        byte[] pcm = new byte[960 * 4];
        for (int i = 0; i < 960; i++) {
            short s = (short) Math.round(peak * 32767 * Math.sin(2 * Math.PI * 1000 * (frame * 960 + i) / 48_000.0));
            for (int c = 0; c < 2; c++) {
                pcm[i * 4 + c * 2] = (byte) (s >> 8);
                pcm[i * 4 + c * 2 + 1] = (byte) s;
            }
        }
        return pcm;
    }
}
