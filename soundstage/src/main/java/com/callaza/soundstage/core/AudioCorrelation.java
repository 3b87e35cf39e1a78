package com.callaza.soundstage.core;

/**
 * Correlation primitives: finding the echo in a recording, aligning two recordings of the same audio, and a test tone.
 */
public final class AudioCorrelation {

    private AudioCorrelation() { }

    /** The strongest echo found in a recording, and where it lands. */
    public record Echo(int lagSamples, double strength) {
        public static final Echo NONE = new Echo(-1, 0);
    }

    /** Finds the lag within the given range at which the recording best correlates with itself delayed. */
    public static Echo strongestEcho(short[] samples, int minLagSamples, int maxLagSamples) {
        return strongestEchoOutside(samples, minLagSamples, maxLagSamples, -1, -1);
    }

    /** Like {@link #strongestEcho}, skipping the lags from {@code excludedFrom} to {@code excludedTo} inclusive. */
    public static Echo strongestEchoOutside(short[] samples, int minLagSamples, int maxLagSamples,
                                             int excludedFrom, int excludedTo) {
        if (samples == null || samples.length == 0) {
            return Echo.NONE;
        }
        // Lags are capped at length minus one so at least one sample overlaps.
        int maxLag = Math.min(maxLagSamples, samples.length - 1);
        // Lag 0 is refused; the recording would always match itself perfectly there.
        if (minLagSamples > maxLag || minLagSamples < 1) {
            return Echo.NONE;
        }

        double energy = 0;
        for (short s : samples) {
            energy += (double) s * s;
        }
        // A silent recording has no echo.
        if (energy <= 0) {
            return Echo.NONE;
        }

        int bestLag = -1;
        double best = 0;
        for (int lag = minLagSamples; lag <= maxLag; lag++) {
            // With the default -1 bounds, no lag of 1 or more is skipped.
            if (lag >= excludedFrom && lag <= excludedTo) {
                continue;
            }
            double sum = 0;
            for (int i = 0; i + lag < samples.length; i++) {
                sum += (double) samples[i] * samples[i + lag];
            }
            // Normalise by the energy of the overlapping part.
            double overlapEnergy = 0;
            for (int i = 0; i + lag < samples.length; i++) {
                overlapEnergy += (double) samples[i] * samples[i];
            }
            if (overlapEnergy <= 0) {
                continue;
            }
            // Normalised by the earlier part's energy only, so r can exceed 1 when the delayed
            // part is louder.
            double r = sum / overlapEnergy;
            // Strictly greater: ties keep the shortest lag, and only positive correlation can win.
            if (r > best) {
                best = r;
                bestLag = lag;
            }
        }
        return bestLag == -1 ? Echo.NONE : new Echo(bestLag, best);
    }

    /** Where the best overlap of two recordings of the same audio stands, in samples of how late {@code b} is. */
    public record Alignment(int lagSamples, double strength) {
        public static final Alignment NONE = new Alignment(0, 0);
    }

    /**
     * Slides {@code a} against {@code b} over every lag within {@code maxLagSamples} and returns the best normalised
     * overlap, positive when {@code b} lags {@code a}.
     */
    public static Alignment bestAlignment(short[] a, short[] b, int maxLagSamples) {
        if (a == null || b == null || a.length == 0 || b.length == 0) {
            return Alignment.NONE;
        }
        // Lags leaving less than half the shorter recording overlapping are skipped, so tiny
        // overlaps cannot win by chance.
        int minOverlap = Math.min(a.length, b.length) / 2;
        if (minOverlap <= 0) {
            return Alignment.NONE;
        }
        int maxLag = Math.min(maxLagSamples, Math.max(a.length, b.length) - 1);
        int bestLag = 0;
        double best = 0;
        for (int lag = -maxLag; lag <= maxLag; lag++) {
            // Only the region the two share at this lag is compared.
            int aFrom = Math.max(0, -lag);
            int bFrom = Math.max(0, lag);
            int overlap = Math.min(a.length - aFrom, b.length - bFrom);
            if (overlap < minOverlap) {
                continue;
            }
            double sum = 0;
            double energyA = 0;
            double energyB = 0;
            for (int i = 0; i < overlap; i++) {
                double x = a[aFrom + i];
                double y = b[bFrom + i];
                sum += x * y;
                energyA += x * x;
                energyB += y * y;
            }
            if (energyA <= 0 || energyB <= 0) {
                continue;
            }
            // Normalised by both energies, so r lies between -1 and 1.
            double r = sum / Math.sqrt(energyA * energyB);
            if (r > best) {
                best = r;
                bestLag = lag;
            }
        }
        // Without any positive correlation the result is NONE, at lag 0.
        return best <= 0 ? Alignment.NONE : new Alignment(bestLag, best);
    }

    /** Averages each run of {@code factor} samples into one: a cheap low-pass and downsample. */
    public static short[] decimate(short[] samples, int factor) {
        if (samples == null || samples.length == 0 || factor <= 1) {
            // A factor of 1 or less returns the input array itself, not a copy.
            return samples;
        }
        // A trailing remainder is dropped; e.g. 1000 samples at factor 3 give 333.
        short[] out = new short[samples.length / factor];
        for (int i = 0; i < out.length; i++) {
            int sum = 0;
            for (int j = 0; j < factor; j++) {
                sum += samples[i * factor + j];
            }
            out[i] = (short) (sum / factor);
        }
        return out;
    }

    /** A tone sweeping from {@code startHz} to {@code endHz} over the first half and back over the second. */
    public static short[] sweep(double startHz, double endHz, double seconds, float sampleRate) {
        // Phase is accumulated so frequency changes stay continuous; the 20 000 amplitude stays
        // below full scale.
        int n = (int) (seconds * sampleRate);
        short[] out = new short[n];
        double phase = 0;
        for (int i = 0; i < n; i++) {
            double t = (double) i / n;
            double f = t < 0.5 ? startHz + (endHz - startHz) * (t * 2) : endHz - (endHz - startHz) * ((t - 0.5) * 2);
            phase += 2 * Math.PI * f / sampleRate;
            out[i] = (short) (Math.sin(phase) * 20_000);
        }
        return out;
    }
}
