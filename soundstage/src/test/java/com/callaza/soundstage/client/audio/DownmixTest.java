package com.callaza.soundstage.client.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.callaza.soundstage.core.AudioDSP;
import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.OpusCodec;
import com.callaza.soundstage.core.SpeakerOutput;
import com.callaza.soundstage.core.SurroundDownmix;
import com.callaza.soundstage.network.AudioPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.EnumSet;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/**
 * What each speaker plays of a stereo or 5.1 source, by its channel mode: every source channel carries its own tone,
 * and the speaker's output holds each tone at the gain the mode's row of the matrix gives it.
 */
class DownmixTest {

    private static final int FRAME = 960;
    private static final double LEVEL = 2000;
    /** A tone per channel, whole cycles in a frame: FL FR C LFE SL SR. */
    private static final double[] SIX_TONES = {300, 500, 700, 100, 900, 1100};
    private static final double F = 0.70710677;

    @Test
    void stereoFoldsIntoEachMode() {
        double[] tones = {400, 1000};
        double[][] rows = {
            /* MONO */ {0.5, 0.5}, /* LEFT */ {1, 0}, /* RIGHT */ {0, 1}, /* SURROUND_LEFT */ {0.6, 0.6},
            /* SURROUND_RIGHT */ {0.6, 0.6}, /* CENTER */ {0.5, 0.5}, /* LFE */ {1.5, 1.5}};
        short[] stereo = tones(tones, 0);
        ByteBuffer pcm = ByteBuffer.allocate(FRAME * 4).order(ByteOrder.LITTLE_ENDIAN);
        pcm.asShortBuffer().put(stereo);
        for (ChannelMode mode : ChannelMode.values()) {
            assertRow(mode.name(), tones, rows[mode.ordinal()],
                    SpeakerOutput.render(pcm.array(), null, SurroundDownmix.Layout.NONE, mode, flat(), 1f), 2);
        }
    }

    @Test
    void aSurroundBlockDecodesInChannelOrderAndFoldsWhatNoSpeakerPlays() {
        double[][] alone = {
            /* MONO */ {0.5, 0.5, F, 0, F / 2, F / 2}, /* LEFT */ {1, 0, F, 0, F, 0}, /* RIGHT */ {0, 1, F, 0, 0, F},
            /* SURROUND_LEFT */ {0, 0, 0, 0, 1, 0}, /* SURROUND_RIGHT */ {0, 0, 0, 0, 0, 1},
            /* CENTER */ {0, 0, 1, 0, 0, 0}, /* LFE */ {1.5, 1.5, 3 * F, 4.7434165, 1.5 * F, 1.5 * F}};
        SurroundDownmix.Layout full = SurroundDownmix.Layout.of(
                EnumSet.of(ChannelMode.CENTER, ChannelMode.SURROUND_LEFT, ChannelMode.SURROUND_RIGHT));

        ClientAudioReceiver receiver = new ClientAudioReceiver(new BlockPos(0, 64, 0), new OpusCodec.Decoder());
        OpusCodec.Encoder[] legs = {new OpusCodec.Encoder(), new OpusCodec.Encoder(), new OpusCodec.Encoder()};
        for (int f = 0; f < 8; f++) {
            short[] six = tones(SIX_TONES, f);
            byte[][] packets = new byte[3][];
            for (int leg = 0; leg < 3; leg++) {
                short[] pair = new short[FRAME * 2];
                for (int i = 0; i < FRAME * 2; i++) pair[i] = six[i / 2 * 6 + leg * 2 + i % 2];
                packets[leg] = legs[leg].encode(pair);
            }
            short[] decoded = receiver.decodeSurround(new AudioPacket.SurroundBlock(packets[0], packets[1], packets[2]));
            assertNotNull(decoded);
            // Past the codec's start-up.
            if (f < 5) continue;
            byte[] stereo = new byte[FRAME * 4];
            for (ChannelMode mode : ChannelMode.values()) {
                double[] row = alone[mode.ordinal()];
                assertRow(mode + " alone", SIX_TONES, row,
                        SpeakerOutput.render(stereo, decoded, SurroundDownmix.Layout.NONE, mode, flat(), 1f), 6);
            }
            // With speakers of their own for the centre and the surrounds, the sides keep only their front channel.
            assertRow("LEFT with the full set", SIX_TONES, new double[] {1, 0, 0, 0, 0, 0},
                    SpeakerOutput.render(stereo, decoded, full, ChannelMode.LEFT, flat(), 1f), 6);
            assertRow("RIGHT with the full set", SIX_TONES, new double[] {0, 1, 0, 0, 0, 0},
                    SpeakerOutput.render(stereo, decoded, full, ChannelMode.RIGHT, flat(), 1f), 6);
        }
        for (OpusCodec.Encoder leg : legs) leg.close();
        receiver.destroy();
    }

    private static void assertRow(String what, double[] tones, double[] gains, ByteBuffer mono, int channels) {
        ShortBuffer samples = mono.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // Through the codec each tone keeps its level within 12%; directly, within rounding.
        double tolerance = channels == 6 ? 0.12 : 0.01;
        for (int c = 0; c < tones.length; c++) {
            double expected = gains[c] * LEVEL;
            assertEquals(expected, amplitude(samples, tones[c]), Math.max(expected * tolerance, 0.03 * LEVEL),
                    what + " at " + tones[c] + " Hz");
        }
    }

    /** One frame of interleaved channels, each channel its tone at {@link #LEVEL}, continuing from frame {@code f}. */
    private static short[] tones(double[] tones, int f) {
        short[] frame = new short[FRAME * tones.length];
        for (int i = 0; i < FRAME; i++) {
            for (int c = 0; c < tones.length; c++) {
                frame[i * tones.length + c] = (short) Math.round(LEVEL * Math.sin(2 * Math.PI * tones[c] * (f * FRAME + i) / 48_000.0));
            }
        }
        return frame;
    }

    /** The mono output's amplitude at one frequency over the frame. */
    private static double amplitude(ShortBuffer mono, double hz) {
        double re = 0;
        double im = 0;
        for (int i = 0; i < FRAME; i++) {
            double phase = 2 * Math.PI * hz * i / 48_000.0;
            re += mono.get(i) * Math.cos(phase);
            im += mono.get(i) * Math.sin(phase);
        }
        return 2 * Math.hypot(re, im) / FRAME;
    }

    private static AudioDSP flat() {
        return new AudioDSP(AudioDSP.FilterType.NONE, 48_000f, 1_000f, 0.707f);
    }
}
