package com.callaza.soundstage.core.video;

import com.callaza.soundstage.core.video.TsDemuxer.Listener;
import com.sedmelluq.discord.lavaplayer.natives.aac.AacDecoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;

import org.slf4j.LoggerFactory;

/**
 * Decodes the sidecar 5.1 AAC track and writes it into a {@link SurroundBuffer}, placed on the
 * timeline relative to the first PTS of the main audio track. Other stream events are passed on
 * to the delegate.
 *
 * <p>The decoder is configured from each ADTS frame header and reconfigured when it changes. A
 * decode failure, or a stream that is not 6 channels at 48 kHz, disables the sidecar for this copy.
 */
public final class SurroundDecoder implements TsDemuxer.Listener, AutoCloseable {

    /** Sidecar PES held until the main track anchors the timeline; beyond this the oldest is
     *  dropped. */
    static final int MAX_EARLY_PES = 64;

    /**
     * Indices 13 to 15 have no entry, and a frame using one stops decoding of its PES.
     */
    private static final int[] ADTS_SAMPLE_RATES =
            {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private final Listener delegate;

    private final SurroundBuffer buffer;

    private final int generation;

    private final long startSample; // sample index the main track's first audio lands at

    private AacDecoder decoder;

    private int configuredProfile = -1;

    private int configuredRate;

    private int configuredChannels;

    private ByteBuffer input;

    private ShortBuffer output;

    private short[] interleaved;

    private boolean mainAnchored;

    private long mainFirstPts;

    private boolean placed;

    private long nextSample; // index to write the next decoded frame at

    /**
     * Each entry pairs the PES's PTS, as a Long, with its ADTS bytes.
     */
    private final ArrayDeque<Object[]> early = new ArrayDeque<>();

    private boolean failed;

    public SurroundDecoder(Listener delegate, SurroundBuffer buffer, long startMillis) {
        this.delegate = delegate;
        this.buffer = buffer;
        this.generation = buffer.begin(startMillis);
        // 1500 ms gives start sample 72,000.
        this.startSample = startMillis * (SurroundBuffer.SAMPLE_RATE / 1000);
    }

    @Override
    public void onVideo(VideoAccessUnit unit) {
        if (delegate != null) {
            delegate.onVideo(unit);
        }
    }

    @Override
    public void onAudio(long pts90k, int adtsFrameCount) {
        // Routes through the four-argument form so the anchor is taken whichever variant the
        // demuxer calls.
        onAudio(pts90k, adtsFrameCount, 0, -1);
    }

    @Override
    public void onAudio(long pts90k, int adtsFrameCount, int sampleRate, int configuration) {
        if (delegate != null) {
            delegate.onAudio(pts90k, adtsFrameCount, sampleRate, configuration);
        }
        // Only the first main-audio PTS anchors the timeline; later ones are only passed on.
        if (mainAnchored) {
            return;
        }
        mainAnchored = true;
        mainFirstPts = pts90k;
        // Held sidecar PES are decoded in arrival order once the anchor exists.
        while (!failed && !early.isEmpty()) {
            Object[] held = early.poll();
            decode((Long) held[0], (byte[]) held[1]);
        }
    }

    @Override
    public void onSecondAudio(long pts90k, byte[] adts) {
        if (failed) {
            return;
        }
        if (!mainAnchored) {
            // When full, the oldest is dropped so the newest 64 remain.
            if (early.size() == MAX_EARLY_PES) {
                early.poll();
            }
            early.add(new Object[] {pts90k, adts});
            return;
        }
        decode(pts90k, adts);
    }

    private void decode(long pts90k, byte[] adts) {
        if (!placed) {
            // PTS is 33 bits and wraps, so the offset to the main track is taken modulo 2^33
            long ticks = signed33(pts90k - mainFirstPts);
            // A sidecar PTS 90,000 ticks after the main track's lands 48,000 samples after
            // startSample. Placement happens once; later frames follow back to back through
            // nextSample, not their own PTS.
            nextSample = startSample + Math.floorDiv(ticks * SurroundBuffer.SAMPLE_RATE, 90_000L);
            placed = true;
        }
        try {
            int i = 0;
            // Frames are walked by their length fields, and the walk stops at the first position
            // without a sync word.
            while (i + 7 <= adts.length && (adts[i] & 0xFF) == 0xFF && (adts[i + 1] & 0xF0) == 0xF0) {
                boolean protectionAbsent = (adts[i + 1] & 0x01) == 1;
                // ADTS stores the audio object type minus one.
                int profile = ((adts[i + 2] & 0xFF) >> 6) + 1;
                int rateIndex = (adts[i + 2] >> 2) & 0x0F;
                int channels = ((adts[i + 2] & 0x01) << 2) | ((adts[i + 3] & 0xFF) >> 6);
                int frameLength =
                        ((adts[i + 3] & 0x03) << 11) | ((adts[i + 4] & 0xFF) << 3) | ((adts[i + 5] & 0xFF) >> 5);
                // Nine bytes when a CRC follows the header.
                int header = protectionAbsent ? 7 : 9;
                // A truncated or malformed frame ends this PES; the frames before it are already
                // written.
                if (frameLength < header || i + frameLength > adts.length || rateIndex >= ADTS_SAMPLE_RATES.length) {
                    return;
                }
                configure(profile, ADTS_SAMPLE_RATES[rateIndex], channels);
                decodeFrame(adts, i + header, frameLength - header);
                i += frameLength;
            }
        } catch (RuntimeException e) {
            // From here on every sidecar PES is ignored and the buffer accepts no writes until the
            // next begin.
            failed = true;
            buffer.clear();
            LoggerFactory.getLogger("Soundstage")
                    .warn("Soundstage: the 5.1 track could not be decoded ({}); this copy plays stereo.", e.toString());
        }
    }

    private void configure(int profile, int rate, int channels) {
        if (decoder != null && profile == configuredProfile && rate == configuredRate && channels == configuredChannels) {
            return;
        }
        if (decoder != null) {
            decoder.close();
        }
        decoder = new AacDecoder();
        decoder.configure(profile, rate, channels);
        configuredProfile = profile;
        configuredRate = rate;
        configuredChannels = channels;
        // Forces the stream info to be resolved again under the new configuration.
        output = null;
    }

    private void decodeFrame(byte[] adts, int offset, int length) {
        if (input == null || input.capacity() < length) {
            // A direct native-order buffer, reused and replaced only when a frame is larger; at
            // least 2048 bytes.
            input = ByteBuffer.allocateDirect(Math.max(length, 2048)).order(ByteOrder.nativeOrder());
        }
        input.clear();
        input.put(adts, offset, length);
        input.flip();
        decoder.fill(input);

        if (output == null) {
            AacDecoder.StreamInfo info = decoder.resolveStreamInfo();
            if (info == null) {
                return; // the decoder wants more input before it can say
            }
            if (info.channels != SurroundBuffer.CHANNELS || info.sampleRate != SurroundBuffer.SAMPLE_RATE) {
                throw new IllegalStateException(
                        "sidecar is " + info.channels + " channels at " + info.sampleRate + " Hz");
            }
            // Two bytes per sample: 1024-sample frames of 6 channels need 12,288 bytes.
            output = ByteBuffer.allocateDirect(2 * info.frameSize * info.channels)
                    .order(ByteOrder.nativeOrder()).asShortBuffer();
            interleaved = new short[info.frameSize * info.channels];
        }
        while (decoder.decode(output, false)) {
            // Rewinds so get copies the decoded frame from its start.
            output.clear();
            output.get(interleaved);
            int samples = interleaved.length / SurroundBuffer.CHANNELS;
            buffer.write(generation, nextSample, interleaved, samples);
            nextSample += samples;
            // Readies the buffer for the next decode call.
            output.clear();
        }
    }

    @Override
    public void close() {
        if (decoder != null) {
            decoder.close();
            decoder = null;
        }
    }

    /** Interprets a 33-bit PTS difference as a signed value. */
    private static long signed33(long delta) {
        long wrap = 1L << 33;
        long d = delta & (wrap - 1);
        // A delta of -1 masks to 2^33-1 and comes back as -1; a wrap from 2^33-10 to 5 gives +15.
        return d >= wrap / 2 ? d - wrap : d;
    }
}
