package com.callaza.soundstage.core;

/**
 * Turns one FFT window of mono samples into band levels in dB, and those levels into 0..1 bar
 * heights.
 *
 * <p>LOG-spaced bands (equal musical width) over 40-16000 Hz, each level clamped to a FIXED
 * MIN_DB..MAX_DB window.
 */
public final class SpectrumBands {

    /** The fixed FFT window size. */
    public static final int FFT_SIZE = 2048;

    // Band range and the dB window band levels are clamped to.
    public static final double MIN_HZ = 40.0;
    public static final double MAX_HZ = 16_000.0;
    public static final double MIN_DB = -120.0;
    public static final double MAX_DB = 0.0;

    private SpectrumBands() {
    }

    /**
     * Level in dB of each of {@code bandCount} log-spaced bands of one Hann-windowed
     * {@link #FFT_SIZE}-sample mono window, clamped to MIN_DB..MAX_DB.
     */
    public static double[] bandsDb(float[] mono, int sampleRate, int bandCount) {
        // The radix-2 FFT below needs a power-of-two length, so any other window size is rejected
        // rather than mis-transformed.
        if (mono.length != FFT_SIZE) {
            throw new IllegalArgumentException("expected " + FFT_SIZE + " samples, got " + mono.length);
        }
        double[] re = new double[FFT_SIZE];
        double[] im = new double[FFT_SIZE];
        for (int i = 0; i < FFT_SIZE; i++) {
            // Dividing by N-1 makes the Hann window symmetric, with both end samples weighted 0.
            double window = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (FFT_SIZE - 1.0));
            re[i] = mono[i] * window;
            im[i] = 0.0;
        }
        fft(re, im);
        // Only bins 0..N/2-1 are kept. For real input the upper half mirrors the lower.
        double[] magnitude = new double[FFT_SIZE / 2];
        for (int i = 0; i < magnitude.length; i++) {
            magnitude[i] = Math.hypot(re[i], im[i]);
        }
        double[] bands = new double[bandCount];
        double logMin = Math.log(MIN_HZ);
        double logMax = Math.log(MAX_HZ);
        // At 48000 Hz, each bin is 48000 / 2048 = 23.4375 Hz wide.
        double binHz = sampleRate / (double) FFT_SIZE;
        for (int b = 0; b < bandCount; b++) {
            // Band edges are geometric. With 10 bands each edge is 400^0.1 (about 1.82) times the
            // last, so band 0 spans 40 to about 72.8 Hz.
            double loHz = Math.exp(logMin + (logMax - logMin) * b / bandCount);
            double hiHz = Math.exp(logMin + (logMax - logMin) * (b + 1) / bandCount);
            // Picks the nearest bin, never DC (bin 0), and never past the last kept bin. If loBin
            // exceeds hiBin the band sums no power and reads MIN_DB.
            int loBin = Math.max(1, (int) Math.floor(loHz / binHz + 0.5));
            int hiBin = Math.min(magnitude.length - 1, (int) Math.floor(hiHz / binHz + 0.5));
            double power = 0.0;
            for (int bin = loBin; bin <= hiBin; bin++) {
                // Each bin counts by the share of its width that lies inside the band.
                double overlap = Math.min(hiHz, (bin + 0.5) * binHz) - Math.max(loHz, (bin - 0.5) * binHz);
                if (overlap > 0.0) {
                    power += magnitude[bin] * magnitude[bin] * (overlap / binHz);
                }
            }
            // About the one-sided spectral power of a full-scale sine under this window.
            double normalized = power / 393216.0;
            // Zero power, from silence or an empty band, maps to MIN_DB instead of taking
            // log10(0).
            double db = normalized > 0.0 ? 10.0 * Math.log10(normalized) : MIN_DB;
            // Any level above full scale reads as MAX_DB (0 dB).
            bands[b] = clamp(db, MIN_DB, MAX_DB);
        }
        return bands;
    }

    /**
     * Maps band levels in dB onto 0..1 bar heights. A reference follows the loudest band with a fast
     * attack (ATTACK_SECONDS) and slow release (RELEASE_SECONDS), floored at FLOOR_DB; a bar is full
     * at HEADROOM_DB above the reference and empty RANGE_DB below that.
     */
    public static final class Leveller {
        static final double RANGE_DB = 55.0;
        static final double HEADROOM_DB = 6.0;
        static final double FLOOR_DB = -45.0;
        static final double ATTACK_SECONDS = 0.5;
        static final double RELEASE_SECONDS = 4.0;
        private final double[] heights;
        /** Smoothed loudest-band level (dB); NaN before the first frame. */
        private double reference = Double.NaN;

        public Leveller(int bands) {
            this.heights = new double[bands];
        }

        /** Map one frame's dB bands to 0..1 heights, advancing the reference {@code dtSeconds}. */
        public double[] heights(double[] bandsDb, double dtSeconds) {
            double loudest = MIN_DB;
            // Bands beyond the leveller's size are ignored when finding the loudest.
            for (int i = 0; i < heights.length && i < bandsDb.length; i++) {
                loudest = Math.max(loudest, bandsDb[i]);
            }
            // The first frame sets the reference directly instead of easing up from nothing.
            if (Double.isNaN(reference)) {
                reference = Math.max(FLOOR_DB, loudest);
            } else {
                double tau = loudest > reference ? ATTACK_SECONDS : RELEASE_SECONDS;
                // This is exponential easing. For dt=0.1 s on release (tau 4 s) it closes 1 -
                // e^-0.025, about 2.5% of the gap. A negative dt is treated as 0, so the reference
                // does not move.
                reference += (loudest - reference) * (1.0 - Math.exp(-Math.max(0.0, dtSeconds) / tau));
                reference = Math.max(FLOOR_DB, reference);
            }
            // With reference -20 dB, bottom is -69 dB. A band at -14 dB is full height, and a band
            // at -69 dB is empty.
            double bottom = reference + HEADROOM_DB - RANGE_DB;
            for (int i = 0; i < heights.length; i++) {
                // Bands missing from the input read as MIN_DB, which gives height 0.
                double dB = i < bandsDb.length ? bandsDb[i] : MIN_DB;
                heights[i] = SpectrumBands.clamp((dB - bottom) / RANGE_DB, 0.0, 1.0);
            }
            // Returns the same internal array each call, overwritten by the next call.
            return heights;
        }
    }

    private static double clamp(double v, double lo, double hi) {
        // A NaN input falls through both tests and comes back as NaN.
        return v < lo ? lo : Math.min(v, hi);
    }

    /** In-place radix-2 FFT; the length must be a power of two. */
    private static void fft(double[] re, double[] im) {
        // The length must be a power of two for the bit-reversal and halving butterflies to cover
        // every index.
        int n = re.length;
        // Bit-reversal permutation.
        int j = 0;
        for (int i = 1; i < n; i++) {
            int bit = n >> 1;
            while ((j & bit) != 0) {
                j ^= bit;
                bit >>= 1;
            }
            j ^= bit;
            if (i < j) {
                double tr = re[i];
                re[i] = re[j];
                re[j] = tr;
                double ti = im[i];
                im[i] = im[j];
                im[j] = ti;
            }
        }
        // Each stage doubles the butterfly span. The twiddle factor advances by complex
        // multiplication instead of calling cos/sin for every k.
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            double wr = Math.cos(angle);
            double wi = Math.sin(angle);
            for (int start = 0; start < n; start += len) {
                double curWr = 1.0;
                double curWi = 0.0;
                int half = len / 2;
                for (int k = 0; k < half; k++) {
                    int even = start + k;
                    int odd = start + k + half;
                    double ur = re[even];
                    double ui = im[even];
                    double vr = re[odd] * curWr - im[odd] * curWi;
                    double vi = re[odd] * curWi + im[odd] * curWr;
                    re[even] = ur + vr;
                    im[even] = ui + vi;
                    re[odd] = ur - vr;
                    im[odd] = ui - vi;
                    double nextWr = curWr * wr - curWi * wi;
                    double nextWi = curWr * wi + curWi * wr;
                    curWr = nextWr;
                    curWi = nextWi;
                }
            }
        }
    }

    /** Eases each bar towards its target height: faster rising than falling. */
    public static final class Smoother {
        private static final double RISE_TAU_SECONDS = 0.05;
        private static final double FALL_TAU_SECONDS = 0.15;
        private final double[] value;

        public Smoother(int bands) {
            this.value = new double[bands];
        }

        /** @param dtSeconds seconds since the previous frame (clamped to non-negative). */
        public void update(double[] targetHeights, double dtSeconds) {
            double dt = Math.max(0d, dtSeconds);
            for (int i = 0; i < value.length && i < targetHeights.length; i++) {
                double target = targetHeights[i];
                double tau = target > value[i] ? RISE_TAU_SECONDS : FALL_TAU_SECONDS;
                // At 60 fps (dt about 0.0167 s), a rising bar closes 1 - e^-(0.0167/0.05), about
                // 28% of the gap per frame.
                double alpha = tau > 0.0 ? 1.0 - Math.exp(-dt / tau) : 1.0;
                value[i] += (target - value[i]) * alpha;
            }
        }

        /** The smoothed height per band. */
        public double[] heights() {
            // Returns the live array, which changes on every update.
            return value;
        }
    }
}
