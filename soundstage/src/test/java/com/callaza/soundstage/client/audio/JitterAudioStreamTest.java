package com.callaza.soundstage.client.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.core.OpusCodec;
import com.callaza.soundstage.core.SpeakerAcoustics;
import com.callaza.soundstage.network.AudioPacket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One speaker's stream over its receiver's buffer, when frames go missing or come late. Frame {@code s} is a flat
 * level of {@code s * 100}, so each 20 ms frame a speaker hands its channel reads back as its sequence, 0 being
 * silence.
 */
class JitterAudioStreamTest {

    private static final BlockPos RECEIVER = new BlockPos(0, 64, 0);
    private static final BlockPos SPEAKER = new BlockPos(4, 64, 0);

    /** What the client held before, given back afterwards for whatever runs next in this JVM. */
    private static ClientLevel levelBefore;
    private static LocalPlayer playerBefore;
    private static ClientPacketListener connectionBefore;

    @BeforeAll
    static void joinALevel() {
        Minecraft minecraft = Minecraft.getInstance() != null ? Minecraft.getInstance() : new Minecraft();
        levelBefore = minecraft.level;
        playerBefore = minecraft.player;
        connectionBefore = minecraft.getConnection();
        ClientLevel level = new ClientLevel();
        minecraft.level = level;
        minecraft.player = new LocalPlayer(level, UUID.randomUUID(), "Dev");
        minecraft.setConnection(new ClientPacketListener(null, null));
        AudioDecoder.tick(minecraft);
    }

    @AfterAll
    static void leave() {
        AudioDecoder.clear();
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = levelBefore;
        minecraft.player = playerBefore;
        minecraft.setConnection(connectionBefore);
    }

    @Test
    void aLostFrameCostsOneFrameOfSilenceAndMovesNothingAfterIt() throws IOException {
        ClientAudioReceiver receiver = receiver();
        for (long s = 1; s <= 40; s++) if (s != 20) receiver.addSequence(s, frame(s));
        List<Integer> heard = play(stream(receiver), 30);

        assertEquals(1, heard.stream().filter(s -> s == 0).count());
        assertEquals(sequences(1, heard.size(), 20), heard.stream().filter(s -> s != 0).toList());
        // The silence stands in the lost frame's slot, after the frame before it.
        assertEquals(0, heard.get(19));
        for (int s = 21; s <= heard.size(); s++) assertEquals(s, heard.get(s - 1));
    }

    @Test
    void aFrameInBeforeItsSlotPlaysAndOneInAfterIsDropped() throws IOException {
        ClientAudioReceiver receiver = receiver();
        for (long s = 1; s <= 40; s++) if (s != 10 && s != 25) receiver.addSequence(s, frame(s));
        JitterAudioStream stream = stream(receiver);
        List<Integer> heard = play(stream, 15);
        // Slot 10 has gone by, slot 25 is still to come.
        receiver.addSequence(10, frame(10));
        receiver.addSequence(25, frame(25));
        heard.addAll(play(stream, 30 - heard.size()));

        assertEquals(1, heard.stream().filter(s -> s == 0).count());
        assertEquals(sequences(1, heard.size(), 10), heard.stream().filter(s -> s != 0).toList());
        for (int s = 11; s <= heard.size(); s++) assertEquals(s, heard.get(s - 1));
    }

    @Test
    void aSpeakerThatRunsOutFadesOutWaitsAndGoesOnWithTheNextFrame() throws IOException {
        ClientAudioReceiver receiver = receiver();
        for (long s = 1; s <= 10; s++) receiver.addSequence(s, frame(s));
        JitterAudioStream stream = stream(receiver);
        // The last frame goes out faded, then, with its channel holding enough, the stream hands nothing: no silence.
        List<Integer> heard = play(stream, 10);
        assertEquals(0, stream.read(9600).remaining());
        for (long s = 11; s <= 20; s++) receiver.addSequence(s, frame(s));
        heard.addAll(play(stream, 18 - heard.size()));

        assertEquals(sequences(1, heard.size(), -1), heard);
    }

    /** A fresh receiver, as the first packet of a broadcast makes it, holding only that silent frame 0. */
    private static ClientAudioReceiver receiver() {
        AudioDecoder.removeReceiver(RECEIVER);
        OpusCodec.Encoder encoder = new OpusCodec.Encoder();
        AudioDecoder.handlePacket(new AudioPacket(RECEIVER, List.of(), 0L, encoder.encode(new short[1920])));
        encoder.close();
        ClientAudioReceiver receiver = AudioDecoder.getReceiver(RECEIVER);
        // A lead as long as the buffer puts the designed line at its start, where the stream starts.
        receiver.leadFrames = 40;
        return receiver;
    }

    /** A speaker's stream, as its channel opens it, starting at frame 1. */
    private static JitterAudioStream stream(ClientAudioReceiver receiver) {
        StreamingSoundInstance sound = StreamingSoundInstance.create(SPEAKER, receiver, SpeakerAcoustics.PARTY_BOX);
        sound.setStartAnchorSequence(1);
        return (JitterAudioStream) sound.getStream(null, null, false).join();
    }

    /** Frame {@code s}: both channels at {@code s * 100}, little-endian as decoded. */
    private static byte[] frame(long s) {
        ByteBuffer pcm = ByteBuffer.allocate(3840).order(ByteOrder.LITTLE_ENDIAN);
        while (pcm.hasRemaining()) pcm.putShort((short) (s * 100));
        return pcm.array();
    }

    /** Reads as a channel does until at least {@code frames} frames came, each as its level / 100. */
    private static List<Integer> play(JitterAudioStream stream, int frames) throws IOException {
        List<Integer> heard = new ArrayList<>();
        while (heard.size() < frames) {
            ShortBuffer samples = stream.read(9600).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            assertTrue(samples.remaining() > 0, "the stream handed nothing after " + heard);
            for (int f = 0; f < samples.remaining() / 960; f++) {
                int peak = 0;
                for (int i = 0; i < 960; i++) peak = Math.max(peak, Math.abs(samples.get(f * 960 + i)));
                heard.add(Math.round(peak / 100f));
            }
        }
        return heard;
    }

    private static List<Integer> sequences(int from, int to, int without) {
        List<Integer> list = new ArrayList<>();
        for (int s = from; s <= to; s++) if (s != without) list.add(s);
        return list;
    }
}
