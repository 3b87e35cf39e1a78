package com.callaza.soundstage.core;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusSignal;

import java.util.Arrays;

/**
 * Opus for the 20 ms, 48 kHz stereo frames Soundstage sends, over Concentus, a pure-Java Opus, so
 * the codec loads on every platform the game runs on with no native library to match. Callers
 * still ask {@link #available()} first: a setup missing Concentus answers false instead of
 * failing per frame.
 */
public final class OpusCodec {

    private static final int SAMPLE_RATE = 48_000;
    private static final int CHANNELS = 2;
    private static final int FRAME_SIZE = 960;
    private static final int SAMPLES = FRAME_SIZE * CHANNELS;
    /** Opus's own ceiling for one frame's packet, which is also what a live packet may carry. */
    private static final int MAX_PACKET_BYTES = 1275;
    /** Transparent for music in stereo, at about 320 bytes a packet. */
    private static final int BITRATE = 128_000;

    /** Why the codec could not be built, or null when it can. */
    private static final Throwable UNAVAILABLE = probe();

    private OpusCodec() {
    }

    public static boolean available() {
        return UNAVAILABLE == null;
    }

    /** Null when {@link #available()}. */
    public static Throwable unavailableCause() {
        return UNAVAILABLE;
    }

    private static Throwable probe() {
        try {
            new Encoder();
            new Decoder();
            return null;
        } catch (Exception | LinkageError e) {
            // Exception rather than OpusException, so that a missing Concentus fails here and not
            // while this class is being verified.
            return e;
        }
    }

    /** One stream's encoder; used from one thread at a time. */
    public static final class Encoder {
        private final OpusEncoder opus;
        private final short[] samples = new short[SAMPLES];
        private final byte[] packet = new byte[MAX_PACKET_BYTES];
        private volatile boolean closed;

        public Encoder() {
            try {
                opus = new OpusEncoder(SAMPLE_RATE, CHANNELS, OpusApplication.OPUS_APPLICATION_AUDIO);
            } catch (OpusException e) {
                throw new IllegalStateException("Opus encoder refused 48 kHz stereo", e);
            }
            opus.setBitrate(BITRATE);
            opus.setSignalType(OpusSignal.OPUS_SIGNAL_MUSIC);
        }

        /** One frame as lavaplayer hands it: 960 stereo frames of big-endian 16-bit PCM, 3840 bytes. */
        public byte[] encode(byte[] pcm) {
            if (pcm == null || pcm.length != SAMPLES * 2) return null;
            for (int i = 0; i < SAMPLES; i++) {
                samples[i] = (short) ((pcm[i * 2] << 8) | (pcm[i * 2 + 1] & 0xFF));
            }
            return encodeSamples(samples);
        }

        /** One frame of 1920 interleaved stereo samples. */
        public byte[] encode(short[] pcm) {
            return pcm == null || pcm.length != SAMPLES ? null : encodeSamples(pcm);
        }

        /** The packet, or null (skipped by callers) for a closed encoder or a failed frame. */
        private byte[] encodeSamples(short[] pcm) {
            if (closed) return null;
            try {
                int length = opus.encode(pcm, 0, FRAME_SIZE, packet, 0, packet.length);
                return length > 0 ? Arrays.copyOf(packet, length) : null;
            } catch (OpusException | RuntimeException e) {
                return null;
            }
        }

        /** Concentus holds nothing native, so closing only stops further use. */
        public void close() {
            closed = true;
        }
    }

    /** One stream's decoder; decoder state carries from packet to packet, so each stream has its own. */
    public static final class Decoder {
        private final OpusDecoder opus;
        private volatile boolean closed;

        public Decoder() {
            try {
                opus = new OpusDecoder(SAMPLE_RATE, CHANNELS);
            } catch (OpusException e) {
                throw new IllegalStateException("Opus decoder refused 48 kHz stereo", e);
            }
        }

        /**
         * The frame as 16-bit little-endian interleaved stereo PCM (3840 bytes for 20 ms), the
         * order the client's audio path reads; null when the packet does not decode.
         */
        public byte[] decode(byte[] opusPacket) {
            short[] samples = decodeSamples(opusPacket);
            if (samples == null) return null;
            byte[] pcm = new byte[samples.length * 2];
            for (int i = 0; i < samples.length; i++) {
                pcm[i * 2] = (byte) samples[i];
                pcm[i * 2 + 1] = (byte) (samples[i] >> 8);
            }
            return pcm;
        }

        /**
         * The frame as interleaved stereo samples, 1920 for 20 ms; null when the packet does not
         * decode. Each call returns a new array, so callers may keep it.
         */
        public short[] decodeSamples(byte[] opusPacket) {
            if (closed || opusPacket == null || opusPacket.length == 0) return null;
            short[] samples = new short[SAMPLES];
            try {
                // A packet longer than 20 ms does not fit and fails; a shorter one comes back short.
                int frames = opus.decode(opusPacket, 0, opusPacket.length, samples, 0, FRAME_SIZE, false);
                if (frames <= 0) return null;
                return frames == FRAME_SIZE ? samples : Arrays.copyOf(samples, frames * CHANNELS);
            } catch (OpusException | RuntimeException e) {
                return null;
            }
        }

        public void close() {
            closed = true;
        }
    }
}
