package com.callaza.soundstage.client.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.callaza.soundstage.client.audio.ClientAudioReceiver;
import com.callaza.soundstage.core.video.VideoClock;
import com.callaza.soundstage.network.DisplayInfoS2CPacket;
import com.callaza.soundstage.network.NetworkHandler;
import com.callaza.soundstage.network.VideoPacket;

import dev.calbevel.armalib.ui.StreamingTexture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Video packets as the server sends them, carrying H.264 from JCodec's encoder, and the picture a screen then reads
 * back from its texture. Each stream is groups of five pictures, a keyframe and four after it, one colour per group,
 * 40 ms apart. Clocks are sent paused, so the picture due stays put.
 */
class ClientVideoReceiversTest {

    private static final int WIDTH = 64;
    private static final int HEIGHT = 48;
    private static final int[] RED = {200, 60, 30};
    private static final int[] BLUE = {30, 90, 200};
    private static final int[] GREEN = {40, 180, 70};

    private static ClientLevel levelBefore;

    @BeforeAll
    static void joinALevel() {
        // The payloads are declared as the mod does, so a drawn screen can say it is watching.
        NetworkHandler.init();
        Minecraft minecraft = Minecraft.getInstance() != null ? Minecraft.getInstance() : new Minecraft();
        levelBefore = minecraft.level;
        minecraft.level = new ClientLevel();
    }

    @AfterAll
    static void leave() {
        ClientVideoReceivers.clear();
        NowPlayingCards.clear();
        ClientDisplayInfo.clear();
        Minecraft.getInstance().level = levelBefore;
    }

    @Test
    void aStreamsPictureReachesTheScreenInItsColoursAndAStopTakesItDown() throws InterruptedException {
        BlockPos pos = new BlockPos(1, 64, 0);
        ClientVideoReceivers.handle(VideoPacket.start(pos, 1, WIDTH, HEIGHT));
        clock(pos, 1, 0);
        send(pos, 1, stream(RED), 0, 5);

        ClientVideoReceivers.Frame frame = awaitPicture(() -> ClientVideoReceivers.present(pos));
        assertEquals(0, frame.ptsMillis());
        assertColour(RED, frame);

        ClientVideoReceivers.handle(VideoPacket.stop(pos, 1));
        assertNull(ClientVideoReceivers.present(pos));
    }

    @Test
    void aLateJoinerShowsNothingBeforeAKeyframeThenThatKeyframesPicture() throws InterruptedException {
        BlockPos pos = new BlockPos(2, 64, 0);
        List<byte[]> units = stream(RED, BLUE);
        // It joins at the third picture of the red group, with no start.
        clock(pos, 7, 80);
        send(pos, 7, units, 2, 10);
        for (int i = 0; i < 50; i++) {
            ClientAudioReceiver.endRenderFrame();
            assertNull(ClientVideoReceivers.present(pos), "a picture before the first keyframe");
            Thread.sleep(5);
        }

        clock(pos, 7, 200);
        ClientVideoReceivers.Frame frame = awaitPicture(() -> ClientVideoReceivers.present(pos));
        assertEquals(200, frame.ptsMillis());
        assertColour(BLUE, frame);
    }

    @Test
    void aScreenBackFromUnwatchedShowsNoOldPictureAndResumesFromTheLatestKeyframe() throws InterruptedException {
        BlockPos pos = new BlockPos(3, 64, 0);
        List<byte[]> units = stream(RED, BLUE, GREEN);
        ClientVideoReceivers.handle(VideoPacket.start(pos, 1, WIDTH, HEIGHT));
        clock(pos, 1, 0);
        send(pos, 1, units, 0, 5);
        assertColour(RED, awaitPicture(() -> ClientVideoReceivers.present(pos)));

        // Nobody looks for longer than the watched window while the stream goes on past a keyframe.
        Thread.sleep(ClientVideoReceiver.SEEN_WINDOW_NANOS / 1_000_000 + 200);
        clock(pos, 1, 480);
        send(pos, 1, units, 5, 15);
        Thread.sleep(100);

        // The first picture back is from the green group's keyframe on, never the red or the blue.
        ClientVideoReceivers.Frame frame = awaitPicture(() -> ClientVideoReceivers.present(pos));
        assertTrue(frame.ptsMillis() >= 400, "picture at " + frame.ptsMillis());
        assertColour(GREEN, frame);
    }

    @Test
    void withNoPictureTheNowPlayingCardIsPainted() throws InterruptedException {
        BlockPos pos = new BlockPos(4, 64, 0);
        ClientDisplayInfo.handle(new DisplayInfoS2CPacket(pos, 1, "A Title", "An Author", null, 60_000, false, false,
                false));

        ClientVideoReceivers.Frame frame = awaitPicture(() -> NowPlayingCards.frame(pos, 4, 2));
        ByteBuffer pixels = pixels(frame);
        int first = pixels.getInt(0);
        boolean painted = false;
        for (int i = 4; i < pixels.capacity() && !painted; i += 4) painted = pixels.getInt(i) != first;
        assertTrue(painted, "the card is one colour");
    }

    /** Presents render frame after render frame, as a screen does, until there is a picture. */
    private static ClientVideoReceivers.Frame awaitPicture(Supplier<ClientVideoReceivers.Frame> present)
            throws InterruptedException {
        long giveUp = System.nanoTime() + 5_000_000_000L;
        while (System.nanoTime() < giveUp) {
            ClientAudioReceiver.endRenderFrame();
            ClientVideoReceivers.Frame frame = present.get();
            if (frame != null) return frame;
            Thread.sleep(5);
        }
        return fail("no picture in five seconds");
    }

    /**
     * Every pixel of the shown picture is within a few steps of {@code rgb}, and opaque. JCodec's encoder lands flat
     * colour up to six steps off; a wrong matrix, range or channel order is off by tens.
     */
    private static void assertColour(int[] rgb, ClientVideoReceivers.Frame frame) {
        ByteBuffer pixels = pixels(frame);
        assertEquals(frame.width() * frame.height() * 4, pixels.capacity());
        for (int i = 0; i < pixels.capacity(); i += 4) {
            for (int c = 0; c < 3; c++) assertEquals(rgb[c], pixels.get(i + c) & 0xFF, 6, "channel " + c);
            assertEquals(0xFF, pixels.get(i + 3) & 0xFF);
        }
    }

    private static ByteBuffer pixels(ClientVideoReceivers.Frame frame) {
        StreamingTexture texture = (StreamingTexture) Minecraft.getInstance().getTextureManager().getTexture(frame.texture());
        return texture.getTexture().pixels(0);
    }

    /** A paused clock the picture at {@code ptsMillis} is due at. */
    private static void clock(BlockPos pos, int generation, long ptsMillis) {
        ClientVideoReceivers.handle(VideoPacket.clock(pos, generation, ptsMillis + VideoClock.HEARTBEAT_LAG_MILLIS, true));
    }

    /** Units {@code from} to {@code to} (exclusive), the {@code i}th at {@code 40 i} ms. */
    private static void send(BlockPos pos, int generation, List<byte[]> units, int from, int to) {
        for (int i = from; i < to; i++) {
            ClientVideoReceivers.handle(VideoPacket.frame(pos, generation, 40L * i, i % 5 == 0, units.get(i)));
        }
    }

    /** Five pictures of each colour, a keyframe first. */
    private static List<byte[]> stream(int[]... colours) {
        H264Encoder encoder = H264Encoder.createH264Encoder();
        encoder.setKeyInterval(5);
        List<byte[]> units = new ArrayList<>();
        for (int[] rgb : colours) {
            Picture picture = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
            // BT.601 at TV range, what a stream that names no matrix is read as at this size.
            int r = rgb[0], g = rgb[1], b = rgb[2];
            int[] ycbcr = {
                    (int) Math.round(16 + (65.481 * r + 128.553 * g + 24.966 * b) / 255),
                    (int) Math.round(128 + (-37.797 * r - 74.203 * g + 112.0 * b) / 255),
                    (int) Math.round(128 + (112.0 * r - 93.786 * g - 18.214 * b) / 255)};
            // JCodec keeps samples 128 below their value.
            for (int plane = 0; plane < 3; plane++) Arrays.fill(picture.getPlaneData(plane), (byte) (ycbcr[plane] - 128));
            for (int i = 0; i < 5; i++) {
                VideoEncoder.EncodedFrame frame = encoder.encodeFrame(picture, ByteBuffer.allocate(encoder.estimateBufferSize(picture)));
                byte[] unit = new byte[frame.getData().remaining()];
                frame.getData().get(unit);
                units.add(unit);
            }
        }
        return units;
    }
}
