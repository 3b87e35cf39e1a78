/*
 * Runs end-to-end tests against the example host. Each test joins a player at its own coordinates,
 * rigs a receiver with a screen or speakers, builds media with ffmpeg through Stage.media and
 * queues it with Stage.control. Client state is read through call, which runs on the host's client
 * thread, and server state through ExampleHost.call on the server. Picture tests poll
 * ClientVideoReceivers.present for a frame and read its texture pixels. Sound tests record the mix
 * with Stage.listen and compare tone levels from Stage.heard, and each test sends STOP before it
 * ends.
 */
package com.callaza.soundstage.video;

import static com.callaza.soundstage.hearing.Stage.Mix;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.client.video.ClientDisplayInfo;
import com.callaza.soundstage.client.video.ClientSubtitleOptions;
import com.callaza.soundstage.client.video.ClientSubtitles;
import com.callaza.soundstage.client.video.ClientVideoReceivers;
import com.callaza.soundstage.client.video.NowPlayingCards;
import com.callaza.soundstage.core.video.SubtitleChoice;
import com.callaza.soundstage.hearing.Stage;
import com.callaza.soundstage.network.SpeakerControlC2SPacket.Action;
import com.callaza.soundstage.network.SubtitleChoiceC2SPacket;

import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.ui.StreamingTexture;

import host.ExampleHost;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/**
 * Video from the example host: files made with ffmpeg in the media folder, queued from the client and played on a
 * receiver with a linked screen, and what the client then shows, says and plays.
 */
class VideoTest {
    /**
     * The expected RGB of the two sections, compared channel by channel within 8.
     */
    private static final int[] RED = {200, 60, 30};
    private static final int[] BLUE = {30, 90, 200};
    /** 320x180 H.264 with a keyframe a second: red for three seconds, then blue; a 440 Hz tone under it. */
    private static final String[] RED_THEN_BLUE = {"-f", "lavfi", "-i", "color=c=0xC83C1E:s=320x180:d=3:r=25",
            "-f", "lavfi", "-i", "color=c=0x1E5AC8:s=320x180:d=27:r=25", "-f", "lavfi", "-i", "sine=f=440:d=30",
            "-filter_complex", "[0][1]concat=n=2:v=1:a=0[v]", "-map", "[v]", "-map", "2", "-c:v", "libx264",
            "-pix_fmt", "yuv420p", "-g", "25", "-c:a", "aac"};

    @Test
    void anH264FilesPicturesReachTheLinkedScreensTextureInTheirColours() throws Exception {
        ExampleHost host = Stage.joined("HearVideo", 40000, 40400);
        BlockPos receiver = new BlockPos(40000, 1, 40404);
        Stage.rig(host, receiver, "soundstage:screen 40003 1 40400");
        String media = Stage.media("hear-video.mp4", RED_THEN_BLUE);
        // The screen is watched before anything is queued, while the receiver has no relay to take the watch.
        present(host, receiver);
        // The pause lets the watch settle before the queue command is sent.
        Thread.sleep(300);
        Stage.control(receiver, Action.QUEUE, media);
        ClientVideoReceivers.Frame frame = picture(host, receiver);
        // Before 3000 ms the source is still in its red section, so the frame must be red; a later
        // frame would be blue.
        assertTrue(frame.ptsMillis() < 3000 && frame.width() > 0 && frame.height() > 0, frame::toString);
        assertColour(RED, host, frame);
        Stage.control(receiver, Action.STOP, "");
    }

    @Test
    void aLateJoinerCatchesUpFromAKeyframe() throws Exception {
        ExampleHost host = Stage.joined("HearLate", 40100, 40400);
        BlockPos receiver = new BlockPos(40100, 1, 40404);
        Stage.rig(host, receiver, "soundstage:screen 40103 1 40400");
        Stage.control(receiver, Action.QUEUE, Stage.media("hear-video.mp4", RED_THEN_BLUE));
        picture(host, receiver);
        // After the player leaves, 3.5 seconds of playback pass, so on rejoining the stream is
        // past the three-second switch to blue.
        host.leave();
        Thread.sleep(3500);
        Stage.joined("HearLate", 40100, 40400);
        ClientVideoReceivers.Frame frame = picture(host, receiver);
        // At 25 fps with a keyframe every 25 frames, runs start on whole seconds, so the rejoined
        // player's first frame is at or after 3000.
        assertTrue(frame.ptsMillis() >= 3000, frame::toString);
        assertColour(BLUE, host, frame);
        Stage.control(receiver, Action.STOP, "");
    }

    @Test
    void togglePictureTakesThePictureOffAndBringsItBack() throws Exception {
        ExampleHost host = Stage.joined("HearToggle", 40200, 40400);
        BlockPos receiver = new BlockPos(40200, 1, 40404);
        Stage.rig(host, receiver, "soundstage:screen 40203 1 40400");
        Stage.control(receiver, Action.QUEUE, Stage.media("hear-video.mp4", RED_THEN_BLUE));
        picture(host, receiver);
        // The first toggle takes the picture away, so present comes back null; the second brings a
        // fresh picture.
        Stage.control(receiver, Action.TOGGLE_PICTURE, "");
        Stage.await("the picture gone", 10000, () -> present(host, receiver) == null);
        Stage.control(receiver, Action.TOGGLE_PICTURE, "");
        assertNotNull(picture(host, receiver));
        Stage.control(receiver, Action.STOP, "");
    }

    @Test
    void withNoPictureTheNowPlayingCardIsPainted() throws Exception {
        ExampleHost host = Stage.joined("HearCard", 40300, 40400);
        BlockPos receiver = new BlockPos(40300, 1, 40404);
        Stage.rig(host, receiver, "soundstage:screen 40303 1 40400");
        // An audio-only FLAC file, so the receiver has no picture to show.
        Stage.control(receiver, Action.QUEUE, Stage.media("hear-card.mka", "-f", "lavfi", "-i", "sine=f=440:d=30",
                "-c:a", "flac"));
        // The card is asked for only after the display info has arrived.
        Stage.await("the display info", 20000, () -> ClientDisplayInfo.get(receiver) != null);
        ClientVideoReceivers.Frame[] card = new ClientVideoReceivers.Frame[1];
        // The array holds the card fetched inside the lambda; polling goes on until
        // NowPlayingCards returns one.
        Stage.await("a card", 10000, () -> (card[0] = call(host, () -> NowPlayingCards.frame(receiver, 2, 1))) != null);
        Stage.control(receiver, Action.STOP, "");
        // A media-folder file is titled by its name.
        assertEquals("hear-card", ClientDisplayInfo.get(receiver).title());
        ByteBuffer pixels = pixels(host, card[0]);
        // Each pixel is read as one int of four bytes, and more than two distinct values rules out
        // a blank or two-tone texture.
        assertTrue(java.util.stream.IntStream.range(0, pixels.capacity() / 4).map(i -> pixels.getInt(i * 4)).distinct()
                .count() > 2, "the card is painted in more than two colours");
    }

    @Test
    void subtitleCuesArriveAtTheirTimesAndTheChoiceSwitchesTrack() throws Exception {
        ExampleHost host = Stage.joined("HearSubs", 40000, 40500);
        BlockPos receiver = new BlockPos(40000, 1, 40504);
        Stage.rig(host, receiver, "soundstage:screen 40003 1 40500");
        Path folder = Files.createTempDirectory("hear-subs");
        // Both tracks change cue at two seconds, so reads at 1000 and 2500 tell the tracks apart
        // by their text.
        Files.writeString(folder.resolve("fr.srt"), "1\n00:00:00,000 --> 00:00:02,000\nun\n\n2\n00:00:02,000 --> 00:00:30,000\ndeux\n");
        Files.writeString(folder.resolve("en.srt"), "1\n00:00:00,000 --> 00:00:02,000\none\n\n2\n00:00:02,000 --> 00:00:30,000\ntwo\n");
        // Inputs are mapped as video, audio, French, English, so French is subtitle stream 0 and
        // English stream 1; clearing stream 0's disposition stops French from being the default.
        Stage.control(receiver, Action.QUEUE, Stage.media("hear-subs.mkv", "-f", "lavfi", "-i",
                "color=c=gray:s=160x90:d=30:r=25", "-i", folder.resolve("fr.srt").toString(), "-i",
                folder.resolve("en.srt").toString(), "-f", "lavfi", "-i", "sine=f=440:d=30", "-map", "0", "-map", "3",
                "-map", "1", "-map", "2", "-c:v", "libx264", "-g", "25", "-c:a", "aac", "-c:s", "srt",
                "-metadata:s:s:0", "language=fra", "-metadata:s:s:1", "language=eng", "-disposition:s:0", "0"));
        picture(host, receiver);
        // The player's language is English: the English track is chosen by itself.
        Stage.await("the English cues", 10000, () -> "two".equals(cue(host, receiver, 2500)));
        assertEquals("one", cue(host, receiver, 1000));
        SubtitleChoice.Option french = ClientSubtitleOptions.get(receiver).options().stream()
                .filter(o -> (o.key() + o.label()).toLowerCase().contains("fr")).findFirst().orElseThrow();
        // The choice goes to the server as the player's own packet, not through Stage.control.
        ClientNetwork.sendToServer(new SubtitleChoiceC2SPacket(receiver, french.key()));
        Stage.await("the French cues", 10000, () -> "deux".equals(cue(host, receiver, 2500)));
        Stage.control(receiver, Action.STOP, "");
    }

    @Test
    void chooseAudioSwitchesTheHeardLanguageAndTheReceiverKeepsIt() throws Exception {
        ExampleHost host = Stage.joined("HearDub", 40100, 40500);
        Path wav = Stage.listen(host);
        BlockPos receiver = new BlockPos(40100, 1, 40504);
        Stage.rig(host, receiver, "soundstage:speaker 40102 1 40500");
        // A 440 Hz stream tagged English and a 1000 Hz stream tagged French, so the level of each
        // tone shows which track is heard.
        Stage.control(receiver, Action.QUEUE, Stage.media("hear-dub.mka", "-f", "lavfi", "-i", "sine=f=440:d=30",
                "-f", "lavfi", "-i", "sine=f=1000:d=30", "-map", "0", "-map", "1", "-c:a", "flac",
                "-metadata:s:a:0", "language=eng", "-metadata:s:a:1", "language=fra"));
        Mix english = Stage.heard(wav, 1);
        Stage.control(receiver, Action.CHOOSE_AUDIO, "lang:fr");
        // Four seconds pass before the second recording is measured, so the switch has reached
        // what is heard.
        Thread.sleep(4000);
        Mix french = Stage.heard(wav, 1);
        Stage.control(receiver, Action.STOP, "");
        // Each recording must carry its own tone strongly and the other tone barely.
        assertTrue(english.level(440) > 1000 && english.level(1000) < 20, english::toString);
        assertTrue(french.level(1000) > 1000 && french.level(440) < 20, french::toString);
        // Read on the server thread: the receiver's block entity must hold "fr" after the switch.
        assertEquals("fr", ExampleHost.call(host.server,
                () -> ((ReceiverBlockEntity) host.server.overworld().getBlockEntity(receiver)).audioLanguage()));
    }

    @Test
    void aFiveOneFileFeedsItsChannelsToCentreSubwooferAndSatellites() throws Exception {
        ExampleHost host = Stage.joined("HearSurround", 40000, 40600);
        Path wav = Stage.listen(host);
        BlockPos receiver = new BlockPos(40000, 1, 40604);
        Stage.rig(host, receiver, "soundstage:center_speaker 40002 1 40600", "soundstage:subwoofer 40100 1 40600",
                "soundstage:satellite_speaker 40200 1 40600", "soundstage:satellite_speaker 40300 1 40600");
        Stage.run(host, "sneak on", "use 40300 1 40600", "sneak off");
        // Each channel carries its own tone; the checks expect 500 Hz from the centre, 60 Hz from
        // the subwoofer, and 700 and 900 Hz from the two satellites.
        Stage.control(receiver, Action.QUEUE, Stage.surround("hear-surround.flac", 0, 0, 500, 60, 700, 900));
        // The first recording is made where the player joined, beside the centre speaker at 40002.
        Mix centre = Stage.heard(wav, 2);
        Mix[] others = new Mix[3];
        for (int i = 0; i < 3; i++) {
            // For i = 0, 1 and 2 the player moves to 40100.5, 40200.5 and 40300.5, beside the
            // subwoofer and then each satellite, and waits 2.5 seconds before recording.
            Stage.run(host, "tp " + (40100.5 + 100 * i) + " 1 40600.5");
            Thread.sleep(2500);
            others[i] = Stage.heard(wav, 1);
        }
        Stage.control(receiver, Action.STOP, "");
        assertTrue(centre.level(500) > 300 && centre.level(700) < 20 && centre.level(900) < 20, centre::toString);
        // The 60 Hz level over the whole recording, from both channels, is the subwoofer's
        // reference level.
        double lfe = Mix.tone(others[0].both(), others[0].rate(), 60, 0, others[0].left().length);
        // The subwoofer plays the LFE channel, and what its crossover lets through of the others.
        assertTrue(lfe > 1000 && others[0].level(500) < lfe / 10 && others[0].level(700) < lfe / 10, lfe + " " + others[0]);
        // The first satellite must carry 700 Hz and hardly any 900 or 500.
        assertTrue(others[1].level(700) > 300 && others[1].level(900) < 20 && others[1].level(500) < 20, others[1]::toString);
        // The second satellite must carry 900 Hz and hardly any 700 or 500.
        assertTrue(others[2].level(900) > 300 && others[2].level(700) < 20 && others[2].level(500) < 20, others[2]::toString);
    }

    private static String cue(ExampleHost host, BlockPos receiver, long millis) {
        // The subtitle text the client shows at the given playback time.
        return call(host, () -> ClientSubtitles.activeText(receiver, millis));
    }

    private static <T> T call(ExampleHost host, Supplier<T> task) {
        // Runs the task on the host's client thread and returns its result.
        return ExampleHost.call(host.client, task);
    }

    private static ClientVideoReceivers.Frame present(ExampleHost host, BlockPos receiver) {
        return call(host, () -> ClientVideoReceivers.present(receiver));
    }

    /** The receiver's picture once there is one, presented as a screen in view does, which says the player watches. */
    static ClientVideoReceivers.Frame picture(ExampleHost host, BlockPos receiver) throws InterruptedException {
        // The one-element array carries the frame out of the polling lambda, which waits up to 20
        // seconds.
        ClientVideoReceivers.Frame[] frame = new ClientVideoReceivers.Frame[1];
        Stage.await("a picture", 20000, () -> (frame[0] = present(host, receiver)) != null);
        return frame[0];
    }

    private static ByteBuffer pixels(ExampleHost host, ClientVideoReceivers.Frame frame) {
        // Level-0 pixels of the streaming texture the frame names.
        return call(host, () -> ((StreamingTexture) Minecraft.getInstance().getTextureManager()
                .getTexture(frame.texture())).getTexture().pixels(0));
    }

    /** The picture's middle pixel, as the screen's texture keeps it, within a few steps of the source's colour. */
    private static void assertColour(int[] rgb, ExampleHost host, ClientVideoReceivers.Frame frame) {
        ByteBuffer pixels = pixels(host, frame);
        // Four bytes per pixel, row by row; for 320x180 the middle pixel is at (90 * 320 + 160) *
        // 4 = 115840.
        int at = (frame.height() / 2 * frame.width() + frame.width() / 2) * 4;
        // The first three bytes are each masked to 0 to 255, then compared with the expected
        // channel within 8.
        for (int c = 0; c < 3; c++) assertEquals(rgb[c], pixels.get(at + c) & 0xFF, 8, "channel " + c + " of " + frame);
    }
}
