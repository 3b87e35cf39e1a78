package dev.calbevel.armalib.audio.pcm;

/**
 * The shape of the signed 16-bit samples in a {@link PcmFeed}: frames per second and interleaved channels.
 */
public record PcmFormat(int sampleRate, int channels) {

    public PcmFormat {
        if (sampleRate <= 0) {
            throw new IllegalArgumentException("sample rate " + sampleRate);
        }
        if (channels <= 0) {
            throw new IllegalArgumentException("channels " + channels);
        }
    }

    /**
     * The interleaved sample count for a duration: whole frames, each holding one sample per channel.
     */
    public int samples(final int millis) {
        return (int) ((long) this.sampleRate * millis / 1000) * this.channels;
    }
}
