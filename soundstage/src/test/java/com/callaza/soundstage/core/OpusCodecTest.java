package com.callaza.soundstage.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

/** An Opus round trip of 20 ms, 48 kHz stereo frames. */
class OpusCodecTest {

    private static final int FRAME = 960;

    @Test
    void eachChannelKeepsItsTone() {
        assertTrue(OpusCodec.available());
        OpusCodec.Encoder bytes = new OpusCodec.Encoder();
        OpusCodec.Encoder shorts = new OpusCodec.Encoder();
        OpusCodec.Decoder fromBytes = new OpusCodec.Decoder();
        OpusCodec.Decoder fromShorts = new OpusCodec.Decoder();
        for (int f = 0; f < 25; f++) {
            // Left 400 Hz, right 1 kHz: whole cycles in a frame, at half scale.
            short[] tone = new short[FRAME * 2];
            for (int i = 0; i < FRAME; i++) {
                tone[i * 2] = (short) (16384 * Math.sin(2 * Math.PI * 400 * (f * FRAME + i) / 48_000.0));
                tone[i * 2 + 1] = (short) (16384 * Math.sin(2 * Math.PI * 1000 * (f * FRAME + i) / 48_000.0));
            }
            // Big-endian in, as lavaplayer hands frames over; little-endian out, as the client reads them.
            ByteBuffer in = ByteBuffer.allocate(FRAME * 4).order(ByteOrder.BIG_ENDIAN);
            in.asShortBuffer().put(tone);
            byte[] decoded = fromBytes.decode(bytes.encode(in.array()));
            assertEquals(FRAME * 4, decoded.length);
            short[] out = new short[FRAME * 2];
            ByteBuffer.wrap(decoded).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
            short[] outShorts = fromShorts.decodeSamples(shorts.encode(tone));
            // Past the codec's start-up, each channel holds its own tone at its own level.
            if (f < 5) continue;
            for (short[] heard : new short[][] {out, outShorts}) {
                assertEquals(16384, amplitude(heard, 0, 400), 16384 * 0.12);
                assertEquals(16384, amplitude(heard, 1, 1000), 16384 * 0.12);
                assertTrue(amplitude(heard, 0, 1000) < 300 && amplitude(heard, 1, 400) < 300);
            }
        }
    }

    /** A channel's amplitude at one frequency over the frame. */
    private static double amplitude(short[] stereo, int channel, double hz) {
        double re = 0;
        double im = 0;
        for (int i = 0; i < FRAME; i++) {
            double phase = 2 * Math.PI * hz * i / 48_000.0;
            re += stereo[i * 2 + channel] * Math.cos(phase);
            im += stereo[i * 2 + channel] * Math.sin(phase);
        }
        return 2 * Math.hypot(re, im) / FRAME;
    }
}
