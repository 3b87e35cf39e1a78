package com.callaza.soundstage.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Renders one speaker's output: collapse the interleaved stereo frame to that speaker's single
 * channel using the wanted {@link ChannelMode}, then run it through the speaker's own DSP chain.
 *
 * <p>Depends only on the pure {@link ChannelDownmix} / {@link SurroundDownmix} and on an
 * {@link AudioDSP}, so the channel-pick + downmix + DSP step is testable on its own.
 */
public final class SpeakerOutput {

    private static final int BYTES_PER_STEREO_SAMPLE = 4; // 2 channels x 2 bytes

    private SpeakerOutput() {}

    /**
     * Render an interleaved stereo 16-bit frame into one speaker's single-channel, DSP-processed PCM.
     *
     * @param stereoPcm interleaved stereo 16-bit little-endian PCM (4 bytes per sample frame)
     * @param mode      the channel to send this speaker
     * @param dsp      this speaker's own effect chain, applied to the downmixed mono output
     * @return the downmixed, DSP-processed single-channel PCM
     */
    public static ByteBuffer render(byte[] stereoPcm, ChannelMode mode, AudioDSP dsp) {
        return render(stereoPcm, mode, dsp, 1f);
    }

    /**
     * As {@link #render(byte[], ChannelMode, AudioDSP)}, then an output {@code gain} (0.0-1.0)
     * applied to the finished mono PCM.
     */
    public static ByteBuffer render(byte[] stereoPcm, ChannelMode mode, AudioDSP dsp, float gain) {
        return render(stereoPcm, null, SurroundDownmix.Layout.NONE, mode, dsp, gain);
    }

    /**
     * Render one speaker's PCM from EITHER the interleaved stereo frame or a 5.1 (6-channel
     * {@code short[]} per sample frame) one. The 5.1 samples are used when present and long enough
     * for every frame; otherwise the stereo frame is downmixed.
     */
    public static ByteBuffer render(byte[] stereoPcm, short[] surround, SurroundDownmix.Layout layout,
                                    ChannelMode mode, AudioDSP dsp, float gain) {
        // Counts whole stereo frames only, so 1 to 3 trailing bytes are ignored. For example, 4098
        // bytes gives 1024 frames.
        int frames = stereoPcm.length / BYTES_PER_STEREO_SAMPLE;
        ShortBuffer src = ByteBuffer.wrap(stereoPcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // One 16-bit mono sample per frame halves the size: 4096 stereo bytes give 2048 output
        // bytes.
        ByteBuffer dst = ByteBuffer.allocate(frames * Short.BYTES);
        dst.order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer out = dst.asShortBuffer();
        // The 5.1 path needs at least 6 shorts per stereo frame. A null or shorter array falls
        // back to the stereo downmix, so no frame index goes past its end.
        if (surround != null && surround.length >= frames * SurroundDownmix.CHANNELS) {
            for (int i = 0; i < frames; i++) {
                out.put(i, SurroundDownmix.sample(surround, i * SurroundDownmix.CHANNELS, mode, layout));
            }
        } else {
            for (int i = 0; i < frames; i++) {
                short l = src.get(i * 2);
                short r = src.get(i * 2 + 1);
                out.put(i, ChannelDownmix.sample(l, r, mode));
            }
        }
        dsp.process(dst);
        // Apply this speaker's level LAST, after all effects: a flat gain, clamped to 0..1.
        float safeGain = Float.isFinite(gain) ? Math.max(0f, Math.min(1f, gain)) : 1f;
        // Unity gain, and any non-finite gain, skips the pass, leaving the DSP output untouched.
        if (safeGain != 1f) {
            var shorts = dst.asShortBuffer();
            for (int i = 0; i < shorts.capacity(); i++) {
                // Because safeGain is at most 1, the product stays within short range and the cast
                // cannot wrap. For example, 1001 * 0.5 rounds to 501.
                shorts.put(i, (short) java.lang.Math.round(shorts.get(i) * safeGain));
            }
        }
        // Rewinds the buffer so the caller reads it from the start, whatever position the DSP step
        // left.
        dst.position(0);
        return dst;
    }
}
