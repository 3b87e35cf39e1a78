/*
 * Plays sound through the example host and checks what a player hears in the mix the host writes.
 * The cases are a tone from a linked speaker, stereo split across two speakers, 5.1 folded into
 * two, speakers joining or leaving a playing group without a gap, and shared live input. Each test
 * joins, rigs a receiver with speakers near the player, queues or shares sound, and sends STOP
 * before it ends. The resonance test must run first, because its flag is read as the host starts.
 */
package com.callaza.soundstage.hearing;

import static com.callaza.soundstage.hearing.Stage.Mix;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.audio.LiveInputSessions;
import com.callaza.soundstage.client.audio.AudioDecoder;
import com.callaza.soundstage.client.audio.ClientAudioReceiver;
import com.callaza.soundstage.client.audio.LiveInputClient;
import com.callaza.soundstage.client.audio.StreamingSoundInstance;
import com.callaza.soundstage.client.audio.resonance.ResonanceStreamingSoundInstance;
import com.callaza.soundstage.network.SpeakerControlC2SPacket.Action;

import dev.callaza.resonance.api.DirectionalSound;

import host.ExampleHost;
import host.FileCaptureDevice;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Sound from the example host, as a player hears it: media made with ffmpeg, queued from the client, played through
 * linked speakers, and the mix the stand-in sound engine writes. Speakers play mono and fade out over their range
 * (32 blocks), so a player standing by one speaker hears that speaker alone.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HearingTest {

    /** The host's capture device, offered as the host starts: a file the live input test makes. */
    @BeforeAll
    static void microphone() {
        Stage.ownGameFolder("hear-game");
        // Only the path is set here; the live input test writes the file before it starts sharing.
        System.setProperty(FileCaptureDevice.PROPERTY, Stage.mediaFolder().resolve("hear-mic.wav").toString());
    }

    /** Runs first: the host reads host.resonance as it starts, and the bridge is looked up once per JVM. */
    @Test
    @Order(1)
    void withResonanceLoadedEachSpeakerPlaysADirectionalSound() throws Exception {
        // Set before Stage.joined starts the host, which reads it then.
        System.setProperty("host.resonance", "true");
        ExampleHost host = Stage.joined("HearResonance", 40000, 40300);
        BlockPos receiver = new BlockPos(40000, 1, 40304);
        Stage.rig(host, receiver, "soundstage:speaker 40002 1 40300");
        Stage.control(receiver, Action.QUEUE, Stage.media("hear-440.wav", "-f", "lavfi", "-i", "sine=f=440:d=20"));
        StreamingSoundInstance sound = Stage.speakerSound(receiver, new BlockPos(40002, 1, 40300));
        // Stopped before the assertions, so a failure below does not leave the speaker playing
        // into later tests.
        Stage.control(receiver, Action.STOP, "");
        assertInstanceOf(ResonanceStreamingSoundInstance.class, sound);
        assertInstanceOf(DirectionalSound.class, sound);
        // The directivity the directional interface reports must match the one the sound's
        // acoustics hold.
        assertEquals(sound.getAcoustics().getDirectivity(), ((DirectionalSound) sound).directivity());
    }

    @Test
    void theClientStartHandlesAudioPacketsAndClearsOnLeave() throws Exception {
        ExampleHost host = Stage.joined("HearStart", 40000, 40100);
        BlockPos receiver = new BlockPos(40000, 1, 40104);
        Stage.rig(host, receiver, "soundstage:speaker 40002 1 40100");
        Stage.control(receiver, Action.QUEUE, Stage.media("hear-440.wav", "-f", "lavfi", "-i", "sine=f=440:d=20"));
        Stage.speakerSound(receiver, new BlockPos(40002, 1, 40100));
        host.leave();
        // Leaving must drop the receiver's client-side state. The rejoin that follows lets the
        // STOP be sent.
        assertNull(AudioDecoder.getReceiver(receiver));
        Stage.joined("HearStart", 40000, 40100);
        Stage.control(receiver, Action.STOP, "");
    }

    @Test
    void twoLinkedSpeakersPlayTheirOwnSideOfAStereoFile() throws Exception {
        ExampleHost host = Stage.joined("HearStereo", 40000, 40000);
        Path wav = Stage.listen(host);
        BlockPos receiver = new BlockPos(40000, 1, 40004);
        // The second speaker is 98 blocks from the first, far past the 32-block range. So a player
        // by either speaker hears only that one.
        Stage.rig(host, receiver, "soundstage:speaker 40002 1 40000", "soundstage:speaker 40100 1 40000");
        Stage.run(host, "sneak on", "use 40002 1 40000", "use 40100 1 40000", "use 40100 1 40000", "sneak off");
        Stage.control(receiver, Action.QUEUE, Stage.media("hear-lr.mka", "-f", "lavfi", "-i", "sine=f=440:d=30",
                "-f", "lavfi", "-i", "sine=f=1000:d=30", "-filter_complex", "[0][1]amerge=inputs=2", "-c:a", "pcm_s16le"));
        Mix byLeft = Stage.heard(wav, 2);
        Stage.run(host, "tp 40100.5 1 40000.5");
        // The pause lets the mix move on to what is heard at the new spot.
        Thread.sleep(2000);
        Mix byRight = Stage.heard(wav, 1);
        Stage.control(receiver, Action.STOP, "");
        // The 440 Hz tone is the left input and the 1000 Hz tone the right. A level under 20 means
        // the other side does not reach this speaker.
        assertTrue(byLeft.level(440) > 1000 && byLeft.level(1000) < 20, byLeft::toString);
        assertTrue(byRight.level(1000) > 1000 && byRight.level(440) < 20, byRight::toString);
    }

    @Test
    void aFiveOneFileIsFoldedDownIntoLeftAndRightSpeakers() throws Exception {
        ExampleHost host = Stage.joined("HearFold", 40000, 40200);
        Path wav = Stage.listen(host);
        BlockPos receiver = new BlockPos(40000, 1, 40204);
        Stage.rig(host, receiver, "soundstage:speaker 40002 1 40200", "soundstage:speaker 40100 1 40200");
        Stage.run(host, "sneak on", "use 40002 1 40200", "use 40100 1 40200", "use 40100 1 40200", "sneak off");
        // Centre 500 Hz, surround left 700 Hz, surround right 900 Hz; the fronts silent.
        Stage.control(receiver, Action.QUEUE, Stage.surround("hear-51.flac", 0, 0, 500, 0, 700, 900));
        Mix left = Stage.heard(wav, 2);
        Stage.run(host, "tp 40100.5 1 40200.5");
        Thread.sleep(2000);
        Mix right = Stage.heard(wav, 1);
        Stage.control(receiver, Action.STOP, "");
        // The centre reaches both speakers, while each surround channel reaches only its own
        // side's speaker.
        assertTrue(left.level(500) > 300 && left.level(700) > 300 && left.level(900) < 20, left::toString);
        assertTrue(right.level(500) > 300 && right.level(900) > 300 && right.level(700) < 20, right::toString);
    }

    @Test
    void aSpeakerLinkedOrBrokenWhilePlayingJoinsOrLeavesTheGroup() throws Exception {
        ExampleHost host = Stage.joined("HearJoin", 40200, 40000);
        Path wav = Stage.listen(host);
        BlockPos receiver = new BlockPos(40200, 1, 40004);
        Stage.rig(host, receiver, "soundstage:speaker 40202 1 40000");
        Stage.control(receiver, Action.QUEUE, Stage.media("hear-440.wav", "-f", "lavfi", "-i", "sine=f=440:d=20"));
        // Waits until the first speaker is heard, so a tone is already playing when the join
        // happens.
        Stage.heard(wav, 2);
        // 36 blocks off: sent to this player (range 32 plus 8) but out of earshot, so only the first one is heard.
        BlockPos far = new BlockPos(40236, 1, 40000);
        // Where the mix had reached when the far speaker is linked. The gap is measured from half
        // a second before this point.
        double joinAt = Mix.seconds(wav);
        Stage.link(host, receiver, "soundstage:speaker 40236 1 40000");
        // Returns once the far speaker has a sound on the client, so the join has taken effect.
        Stage.speakerSound(receiver, far);
        Thread.sleep(1500);
        double leaveAt = Mix.seconds(wav);
        Stage.run(host, "break 40236 1 40000");
        // The broken speaker's stream must leave the receiver's streams before the leave is
        // measured.
        Stage.await("the broken speaker gone", 3000, () -> !AudioDecoder.getReceiver(receiver).streams.containsKey(far));
        Thread.sleep(1500);
        Stage.control(receiver, Action.STOP, "");
        double joinGap = Mix.read(wav, joinAt - 0.5).quietMillis(440, 3);
        double leaveGap = Mix.read(wav, leaveAt - 0.5).quietMillis(440, 3);
        System.out.printf("[hear] the playing speaker went quiet for %.0f ms on the join, %.0f ms on the leave%n",
                joinGap, leaveGap);
        // In step with the group's device clock: not a single 440 Hz cycle dips.
        assertTrue(joinGap < 5 && leaveGap < 5, joinGap + " / " + leaveGap);
    }

    @Test
    void liveInputSharedToTheReceiverIsHeardAndEndsWhenTheSharerLeaves() throws Exception {
        ExampleHost host = Stage.joined("HearShare", 40300, 40000);
        Path wav = Stage.listen(host);
        BlockPos receiver = new BlockPos(40300, 1, 40004);
        Stage.rig(host, receiver, "soundstage:speaker 40302 1 40000");
        // Makes the file the capture device reads: five seconds of 600 Hz.
        Stage.media("hear-mic.wav", "-f", "lavfi", "-i", "sine=f=600:d=5");
        try {
            // The start runs on the client thread, and join waits for it to finish.
            host.client.submit(() -> LiveInputClient.requestStart(receiver)).join();
            Stage.await("sharing", 5000, () -> LiveInputClient.state() == LiveInputClient.State.SHARING);
            Mix shared = Stage.heard(wav, 2);
            assertTrue(shared.level(600) > 1000, shared::toString);
            host.client.submit(LiveInputClient::requestStop).join();
            UUID sharer = host.player.getUUID();
            // Stopping must end the sharer's session, and a fresh start must open it again.
            Stage.await("the share stopped", 3000, () -> LiveInputSessions.of(sharer) == null);
            host.client.submit(() -> LiveInputClient.requestStart(receiver)).join();
            Stage.await("sharing again", 5000, () -> LiveInputSessions.of(sharer) != null);
            // Leaving, rather than stopping, must also end the session.
            host.leave();
            Stage.await("the share ended with its sharer", 3000, () -> LiveInputSessions.of(sharer) == null);
        } finally {
            // Runs whatever happened above, since the player may have left. This way STOP can go
            // out, and later tests find a joined host.
            Stage.joined("HearShare", 40300, 40000);
            Stage.control(receiver, Action.STOP, "");
        }
    }
}
