/*
 * Drives Soundstage playback end to end through the example host, as a player would. Each test
 * gets the shared host from Play.host and rigs a receiver with one speaker at its own x coordinate
 * far from the others. It sends speaker-control or queue packets from the client, then polls the
 * server-side scheduler, the player's chat messages or the payloads caught by an Ear until the
 * expected state shows. Media comes from ffmpeg tones in the media folder or from loopback HTTP
 * servers built with Play.serve. Host, settings and system properties are shared across tests, so
 * each test puts back what it changed and stops its receiver.
 */
package com.callaza.soundstage.playback;

import static com.callaza.soundstage.network.SpeakerControlC2SPacket.Action.PLAY_PAUSE;
import static com.callaza.soundstage.network.SpeakerControlC2SPacket.Action.QUEUE;
import static com.callaza.soundstage.network.SpeakerControlC2SPacket.Action.REQUEST_SYNC;
import static com.callaza.soundstage.network.SpeakerControlC2SPacket.Action.SEEK;
import static com.callaza.soundstage.network.SpeakerControlC2SPacket.Action.SKIP;
import static com.callaza.soundstage.network.SpeakerControlC2SPacket.Action.STOP;
import static com.callaza.soundstage.network.SpeakerControlC2SPacket.Action.TOGGLE_LOOP;
import static com.callaza.soundstage.network.SpeakerControlC2SPacket.Action.TOGGLE_SHUFFLE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.callaza.soundstage.core.OpusCodec;
import com.callaza.soundstage.network.AudioPacket;
import com.callaza.soundstage.network.NowPlayingS2CPacket;
import com.callaza.soundstage.network.QueueOpC2SPacket;
import com.callaza.soundstage.network.SpeakerMetadataS2CPacket;

import com.callaza.soundstage.audio.AudioManager;
import com.callaza.soundstage.audio.media.WebMediaSourceManager;
import com.sun.net.httpserver.HttpServer;

import host.ExampleHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** The playback jobs, each run through the example host as a player would. */
class PlaybackJobsTest {

    /**
     * The speaker stands at z 8. The near player at z 12.5 is about 4.5 blocks from it, and the
     * far player at z 300.5 is about 292 blocks away, so only the near one should be in range.
     */
    @Test
    void aMediaFileIsEncodedAndReachesOnlyPlayersInRange() throws Exception {
        ExampleHost host = Play.host();
        String tone = Play.media("play-a440.wav", 440, 30);
        BlockPos receiver = Play.rig(host, new BlockPos(30000, 1, 0), "soundstage:speaker 30000 1 8");
        // Kept so the end of the test can restore it; Play.listen swaps in an Ear that records
        // payloads and still forwards them to the client.
        var connection = host.player.connection;
        Play.Ear me = Play.listen(host);
        Play.Ear near = Play.other(host, "PlayNear", 30000.5, 1, 12.5);
        Play.Ear far = Play.other(host, "PlayFar", 30000.5, 1, 300.5);
        // Only the local client sends this request. The metadata checks below expect
        // SpeakerMetadataS2CPacket at the local player and none at the near player, who never
        // asks.
        Play.control(receiver, REQUEST_SYNC);
        Play.control(receiver, QUEUE, tone, 0);
        Play.await("the tone playing", 10_000, () -> "play-a440".equals(Play.playing(host, receiver)));
        // Fifty 20 ms frames make one second of audio, enough to check numbering and frame size.
        Play.await("fifty frames at the near player", 10_000, () -> near.of(AudioPacket.class).size() >= 50);
        // Each packet is one 20 ms Opus frame, numbered in order.
        OpusCodec.Decoder decoder = new OpusCodec.Decoder();
        // Ear.of returns a fresh ArrayList, so this view stays fixed while more packets keep
        // arriving in the ear's list.
        java.util.List<AudioPacket> frames = near.of(AudioPacket.class).subList(0, 50);
        for (int i = 0; i < frames.size(); i++) {
            // Numbers must run on with no gap or repeat. If the first is 7, the fiftieth must be
            // 56.
            assertEquals(frames.get(0).sequenceNumber + i, frames.get(i).sequenceNumber);
            // At 48 kHz, 20 ms is 960 samples, so 1920 matches the two channels the tone was made
            // with.
            assertEquals(1920, decoder.decodeSamples(frames.get(i).opusData).length);
        }
        // The message names the case that fails: audio sent to a player beyond range.
        assertTrue(far.of(AudioPacket.class).isEmpty(), "a player 300 blocks off got audio");
        assertFalse(near.of(NowPlayingS2CPacket.class).isEmpty());
        assertTrue(far.of(NowPlayingS2CPacket.class).isEmpty());
        Play.await("metadata for the screen's viewer", 5_000, () -> me.of(SpeakerMetadataS2CPacket.class).stream()
                .anyMatch(m -> "play-a440".equals(m.getTrackTitle())));
        assertTrue(near.of(SpeakerMetadataS2CPacket.class).isEmpty(), "metadata went to a player with no screen open");
        // Clean-up happens only when every assertion passes. The extra players are removed and the
        // real connection is put back, so later tests read messages through the normal connection.
        Play.control(receiver, STOP);
        host.server.removePlayer(near.player);
        host.server.removePlayer(far.player);
        host.player.connection = connection;
    }

    @Test
    void aWebUrlOnThisMachinePlaysOnlyForAnOperatorWithPrivateHostsAllowed() throws Exception {
        ExampleHost host = Play.host();
        // The web source exists only if enableHttp was on when the audio manager was first built
        // in this JVM. Play.host turns it on, but that may come too late.
        assumeTrue(AudioManager.get().playerManager().source(WebMediaSourceManager.class) != null,
                "the audio manager was built with enableHttp off by an earlier test in this JVM");
        Path file = Play.tone(Files.createTempDirectory("play-web"), "play-web.mp3", 660, 20);
        // One route for every path. Only a path ending in the file's name gets bytes; any other
        // gets null, which serve answers with 404.
        HttpServer web = Play.serve(Map.of("/", uri -> uri.endsWith("/play-web.mp3") ? read(file) : null));
        BlockPos receiver = Play.rig(host, new BlockPos(30040, 1, 0), "soundstage:speaker 30040 1 4");
        try {
            String url = Play.base(web) + "/play-web.mp3";
            Play.set("allowPrivateNetworkHosts", false);
            int before = Play.messages(host).size();
            Play.control(receiver, QUEUE, url, 0);
            Play.await("a refusal", 10_000, () -> Play.messages(host).size() > before);
            assertTrue(Play.messages(host).get(before).contains("private network"), Play.messages(host).get(before));
            assertNull(Play.playing(host, receiver));
            Play.set("allowPrivateNetworkHosts", true);
            int missing = Play.messages(host).size();
            // A 404 from the server should come back as the no-matches message, not as a playing
            // track.
            Play.control(receiver, QUEUE, Play.base(web) + "/gone.mp3", 0);
            Play.await("the missing file's message", 10_000, () -> Play.messages(host).size() > missing);
            assertTrue(Play.messages(host).get(missing).startsWith("No matches found for: "), Play.messages(host).get(missing));
            Play.control(receiver, QUEUE, url, 0);
            // A position past one second shows the file is being decoded and played, not only
            // loaded.
            Play.await("the web file playing", 10_000, () -> Play.playing(host, receiver) != null
                    && Play.scheduler(host, receiver).getPlayer().getPlayingTrack().getPosition() > 1_000);
        } finally {
            // Runs even after a failed assertion, so the private-host setting and the HTTP server
            // never outlive this test.
            Play.control(receiver, STOP);
            Play.set("allowPrivateNetworkHosts", false);
            web.stop(0);
        }
    }

    @Test
    void aLiveStreamThatEndsAfterPlayingIsDialledAgain() throws Exception {
        ExampleHost host = Play.host();
        assumeTrue(AudioManager.get().playerManager().source(WebMediaSourceManager.class) != null,
                "the audio manager was built with enableHttp off by an earlier test in this JVM");
        // A 4-second tone. Under the /live/ prefix, serve sends it with no length, as a live
        // stream would be.
        Path file = Play.tone(Files.createTempDirectory("play-live"), "play-live.mp3", 770, 4);
        // Each request's time is recorded. The list is copy-on-write because the HTTP server's
        // threads append while the test thread reads.
        List<Long> dials = new java.util.concurrent.CopyOnWriteArrayList<>();
        HttpServer web = Play.serve(Map.of("/live/", uri -> {
            dials.add(System.currentTimeMillis());
            return read(file);
        }));
        BlockPos receiver = Play.rig(host, new BlockPos(30100, 1, 0), "soundstage:speaker 30100 1 4");
        try {
            Play.set("allowPrivateNetworkHosts", true);
            // The wait passes only once a request comes at least 3.5 s after the first, and only
            // while a track is still playing. For example, dials at 0 ms and 4100 ms pass, but a
            // single dial does not.
            Play.control(receiver, QUEUE, Play.base(web) + "/live/play-live.mp3", 0);
            // The load opens the stream too; the redial comes once the 4 s have played out.
            Play.await("a dial after the stream ran out", 15_000, () -> !dials.isEmpty()
                    && dials.get(dials.size() - 1) - dials.get(0) >= 3_500 && Play.playing(host, receiver) != null);
        } finally {
            Play.control(receiver, STOP);
            Play.set("allowPrivateNetworkHosts", false);
            web.stop(0);
        }
    }

    @Test
    void aYoutubeLinkAndASearchPlayThroughTheStandInEndpoint() throws Exception {
        ExampleHost host = Play.host();
        Path folder = Files.createTempDirectory("play-yt");
        // A 20-second, 550 Hz stereo Opus tone in WebM, which the /yt/media/ route serves for any
        // path under it.
        Play.ffmpeg("-f", "lavfi", "-i", "sine=frequency=550:duration=20", "-ac", "2", "-c:a", "libopus",
                folder.resolve("tone.webm").toString());
        // The video answer: title, length and one Opus audio format with the relative URL
        // media/tone.webm.
        String video = "{\"title\":\"Play Tone\",\"author\":\"Play\",\"lengthMs\":20000,\"formats\":[{\"url\":\"media/tone.webm\","
                + "\"mimeType\":\"audio/webm; codecs=\\\"opus\\\"\",\"itag\":251,\"bitrate\":128000,\"audioChannels\":2}]}";
        String search = "{\"results\":[{\"id\":\"PlayTone002\",\"title\":\"Play Found\",\"author\":\"Play\",\"lengthMs\":20000}]}";
        // /yt/video names the track "Play Tone" only for id PlayTone001 and "Play Found" for any
        // other id. /yt/search answers only the query "play tone", encoded with + or %20, and
        // gives 404 otherwise.
        HttpServer yt = Play.serve(Map.of(
                "/yt/video", uri -> (uri.contains("PlayTone001") ? video : video.replace("Play Tone", "Play Found")).getBytes(StandardCharsets.UTF_8),
                "/yt/search", uri -> uri.contains("q=play+tone") || uri.contains("q=play%20tone") ? search.getBytes(StandardCharsets.UTF_8) : null,
                "/yt/media/", uri -> read(folder.resolve("tone.webm"))));
        // The endpoint property is set before the first queue and cleared in finally, so later
        // tests do not inherit the loopback base.
        System.setProperty("youtube.endpoint", Play.base(yt) + "/yt/");
        BlockPos receiver = Play.rig(host, new BlockPos(30080, 1, 0), "soundstage:speaker 30080 1 4");
        try {
            Play.control(receiver, QUEUE, "https://www.youtube.com/watch?v=PlayTone001", 0);
            Play.await("the video's sound playing", 10_000, () -> "Play Tone".equals(Play.playing(host, receiver))
                    && Play.scheduler(host, receiver).getPlayer().getPlayingTrack().getPosition() > 1_000);
            // The search's only result has id PlayTone002, so its video answer carries the title
            // "Play Found". Because "Play Tone" is still playing, the hit waits in the queue.
            Play.control(receiver, QUEUE, "ytsearch:play tone", 0);
            Play.await("the search hit queued", 10_000, () -> Play.queued(host, receiver).contains("Play Found"));
        } finally {
            Play.control(receiver, STOP);
            System.clearProperty("youtube.endpoint");
            yt.stop(0);
        }
    }

    @Test
    void transportAndQueueOperationsFromThePlayerScreen() throws Exception {
        ExampleHost host = Play.host();
        BlockPos receiver = Play.rig(host, new BlockPos(30120, 1, 0), "soundstage:speaker 30120 1 4");
        // Tones of 400, 500, 600 and 700 Hz, each 300 + 100·i. Play.queue waits for each one
        // before sending the next, which fixes the order: t1 plays and t2 to t4 are queued.
        for (int i = 1; i <= 4; i++) Play.queue(host, receiver, Play.media("play-t" + i + ".wav", 300 + 100 * i, 30), "play-t" + i);
        assertEquals("play-t1", Play.playing(host, receiver));
        assertEquals(List.of("play-t2", "play-t3", "play-t4"), Play.queued(host, receiver));
        var player = Play.scheduler(host, receiver).getPlayer();

        // PLAY_PAUSE toggles, so two sends must pause and then resume the same track.
        Play.control(receiver, PLAY_PAUSE);
        Play.await("a pause", 3_000, player::isPaused);
        Play.control(receiver, PLAY_PAUSE);
        Play.await("a resume", 3_000, () -> !player.isPaused());
        // Play.control passes 12 000 both as the int field and as the long field of the packet.
        Play.control(receiver, SEEK, "", 12_000);
        Play.await("the seek", 3_000, () -> player.getPlayingTrack().getPosition() >= 12_000);

        Play.control(receiver, SKIP);
        Play.await("the skip", 3_000, () -> "play-t2".equals(Play.playing(host, receiver)));
        // After the skip the queue holds t3 then t4. The ids are taken now, so ids.get(0) stays
        // t3's entry and ids.get(1) stays t4's, even after the move reorders the queue.
        List<Long> ids = Play.ids(host, receiver);
        Play.queueOp(receiver, QueueOpC2SPacket.Action.MOVE, ids.get(1), 0);
        Play.await("the move", 3_000, () -> Play.queued(host, receiver).equals(List.of("play-t4", "play-t3")));
        // Removes t3's entry by its id, whatever its current place, leaving only t4.
        Play.queueOp(receiver, QueueOpC2SPacket.Action.REMOVE, ids.get(0), 0);
        Play.await("the removal", 3_000, () -> Play.queued(host, receiver).equals(List.of("play-t4")));
        // The queue becomes t4, t3. Index 1 is the new t3 entry, which play-now must take out of
        // the queue and start.
        Play.queue(host, receiver, "media:play-t3.wav", "play-t3");
        Play.queueOp(receiver, QueueOpC2SPacket.Action.PLAY_NOW, Play.ids(host, receiver).get(1), 0);
        Play.await("play-now", 3_000, () -> "play-t3".equals(Play.playing(host, receiver)));
        assertEquals(List.of("play-t4"), Play.queued(host, receiver));

        // Loop one: a skip with nothing queued starts the same track again.
        Play.queueOp(receiver, QueueOpC2SPacket.Action.CLEAR, 0, 0);
        Play.await("the clear", 3_000, () -> Play.queued(host, receiver).isEmpty());
        // Seeking to 20 s makes the restart visible: after the skip the position must drop below
        // 10 s.
        Play.control(receiver, SEEK, "", 20_000);
        // The first toggle from the default sets loop mode 1, as the wait below checks.
        Play.control(receiver, TOGGLE_LOOP);
        Play.await("loop one", 3_000, () -> Play.scheduler(host, receiver).getLoopMode() == 1);
        Play.control(receiver, SKIP);
        Play.await("the restart", 3_000, () -> "play-t3".equals(Play.playing(host, receiver))
                && player.getPlayingTrack().getPosition() < 10_000);
        // Loop all: a skipped track goes back to the end of the queue.
        Play.control(receiver, TOGGLE_LOOP);
        // The queue holds only t4. Under the second toggle's mode, skipping t3 must play t4 and
        // put t3 back in the queue.
        Play.queue(host, receiver, "media:play-t4.wav", "play-t4");
        Play.control(receiver, SKIP);
        Play.await("the requeue", 3_000, () -> "play-t4".equals(Play.playing(host, receiver))
                && Play.queued(host, receiver).equals(List.of("play-t3")));
        // Only the flag is checked; the queue has one entry, so any order would look the same.
        Play.control(receiver, TOGGLE_SHUFFLE);
        Play.await("shuffle", 3_000, () -> Play.scheduler(host, receiver).isShuffle());

        Play.control(receiver, STOP);
        Play.await("the stop", 3_000, () -> Play.playing(host, receiver) == null);
    }

    @Test
    void aSourceWhoseTracksKeepFailingIsBrokenOff() throws Exception {
        ExampleHost host = Play.host();
        // A video answer marked unplayable, with no formats to play.
        String unplayable = "{\"title\":\"Play Bad\",\"status\":\"UNPLAYABLE\",\"reason\":\"Play refuses\",\"formats\":[]}";
        HttpServer yt = Play.serve(Map.of("/yt/video", uri -> unplayable.getBytes(StandardCharsets.UTF_8)));
        System.setProperty("youtube.endpoint", Play.base(yt) + "/yt/");
        BlockPos receiver = Play.rig(host, new BlockPos(30160, 1, 0), "soundstage:speaker 30160 1 4");
        try {
            // Three different ids, each answered with the same unplayable track, then a wait for
            // loading from "youtube" to be suspended.
            for (int i = 1; i <= 3; i++) Play.control(receiver, QUEUE, "https://www.youtube.com/watch?v=PlayBad000" + i, 0);
            Play.await("youtube suspended", 15_000, () -> Play.scheduler(host, receiver) != null
                    && Play.scheduler(host, receiver).isLoadingSuspended("youtube"));
            assertTrue(Play.messages(host).contains("This source cannot be played right now. The server log has the details."));
        } finally {
            System.clearProperty("youtube.endpoint");
            yt.stop(0);
        }
    }

    @Test
    void theQueueLimitAndThePlayingReceiverCapRefuseWithAMessage() throws Exception {
        ExampleHost host = Play.host();
        BlockPos receiver = Play.rig(host, new BlockPos(30200, 1, 0), "soundstage:speaker 30200 1 4");
        BlockPos second = Play.rig(host, new BlockPos(30210, 1, 0), "soundstage:speaker 30210 1 4");
        try {
            // With a limit of 1, l1 plays and l2 takes the one queue slot. l3 must be refused with
            // the message, leaving the queue as just l2.
            Play.set("maxQueueSize", 1);
            Play.queue(host, receiver, Play.media("play-l1.wav", 400, 30), "play-l1");
            Play.queue(host, receiver, Play.media("play-l2.wav", 500, 30), "play-l2");
            Play.control(receiver, QUEUE, Play.media("play-l3.wav", 600, 30), 0);
            Play.await("a full queue", 5_000, () -> Play.messages(host).contains("Queue is full (1 tracks)."));
            assertEquals(List.of("play-l2"), Play.queued(host, receiver));

            // The cap is set to the number of receivers playing right now, read through
            // ExampleHost.call on the server. Any further receiver that starts would go over it.
            Play.set("maxPlayingReceivers", ExampleHost.call(host.server, () -> AudioManager.get().playingReceiverCount()));
            Play.control(second, QUEUE, "media:play-l1.wav", 0);
            Play.await("the cap", 5_000, () -> Play.messages(host).stream().anyMatch(m -> m.startsWith("Too many receivers are playing")));
            // The refused queue must leave the second receiver silent.
            assertNull(Play.playing(host, second));
            // A cap of 0 is no cap.
            Play.set("maxPlayingReceivers", 0);
            Play.queue(host, second, "media:play-l1.wav", "play-l1");
        } finally {
            // Puts back limits of 100 and 16, so later tests on the shared host are not held to a
            // queue of 1 or to the cap set here.
            Play.set("maxQueueSize", 100);
            Play.set("maxPlayingReceivers", 16);
            Play.control(receiver, STOP);
            Play.control(second, STOP);
        }
    }

    @Test
    void theTrackItsPositionAndTheQueueSurviveARestart() throws Exception {
        ExampleHost host = Play.host();
        BlockPos receiver = Play.rig(host, new BlockPos(30240, 1, 0), "soundstage:speaker 30240 1 4");
        // A 60-second track, so after a seek to 30 s it is still mid-track when the server comes
        // back.
        Play.queue(host, receiver, Play.media("play-r1.wav", 400, 60), "play-r1");
        Play.queue(host, receiver, Play.media("play-r2.wav", 500, 30), "play-r2");
        Play.control(receiver, SEEK, "", 30_000);
        Play.await("the seek", 3_000, () -> Play.scheduler(host, receiver).getPlayer().getPlayingTrack().getPosition() >= 30_000);
        // Stops and restarts the same host's server.
        host.stopServer();
        host.startServer();
        // Called again because Play.host rejoins PlayDev when the restarted server has no player
        // or a different one.
        Play.host();
        // A position of at least 30 s shows playback resumed from the saved place, not from the
        // start of the track.
        Play.await("the track back where it was", 10_000, () -> "play-r1".equals(Play.playing(host, receiver))
                && Play.scheduler(host, receiver).getPlayer().getPlayingTrack().getPosition() >= 30_000);
        assertEquals(List.of("play-r2"), Play.queued(host, receiver));
        Play.control(receiver, STOP);
    }

    @Test
    void pausingTheSingleplayerGamePausesAndResumesTheReceiver() throws Exception {
        ExampleHost host = Play.host();
        BlockPos receiver = Play.rig(host, new BlockPos(30280, 1, 0), "soundstage:speaker 30280 1 4");
        Play.queue(host, receiver, Play.media("play-p.wav", 400, 30), "play-p");
        var player = Play.scheduler(host, receiver).getPlayer();
        try {
            // Pausing the integrated server itself, not sending a transport packet.
            host.server.setPaused(true);
            Play.await("the pause", 3_000, player::isPaused);
            host.server.setPaused(false);
            // The track must still be there after the resume, not dropped while paused.
            Play.await("the resume", 3_000, () -> !player.isPaused() && player.getPlayingTrack() != null);
        } finally {
            // Unpauses again in case a wait failed, so later tests do not run against a paused
            // server.
            host.server.setPaused(false);
            Play.control(receiver, STOP);
        }
    }

    @Test
    void ffmpegIsTheOneFfmpegPathNames() throws Exception {
        ExampleHost host = Play.host();
        Path folder = net.neoforged.fml.loading.FMLPaths.GAMEDIR.get().resolve("soundstage-media");
        Files.createDirectories(folder);
        // One red 64×36 still image, written into the media folder under a media: name.
        Play.ffmpeg("-f", "lavfi", "-i", "color=c=red:s=64x36", "-frames:v", "1", folder.resolve("play-still.png").toString());
        BlockPos receiver = Play.rig(host, new BlockPos(30320, 1, 0), "soundstage:speaker 30320 1 4");
        try {
            // A path with no program behind it must make the image refusal appear as the first new
            // message.
            Play.set("ffmpegPath", "/nonexistent/ffmpeg");
            int before = Play.messages(host).size();
            Play.control(receiver, QUEUE, "media:play-still.png", 0);
            Play.await("a refusal", 5_000, () -> Play.messages(host).size() > before);
            assertTrue(Play.messages(host).get(before).contains("can't show images"), Play.messages(host).get(before));
            // With a working path, the same image should queue under the title play-still.
            Play.set("ffmpegPath", "/usr/bin/ffmpeg");
            Play.queue(host, receiver, "media:play-still.png", "play-still");
        } finally {
            // Restores the plain command name for later tests.
            Play.set("ffmpegPath", "ffmpeg");
            Play.control(receiver, STOP);
        }
    }

    @Test
    void theMediaBrowserListsTheFolderFiltersByNameAndQueuesTheChoice() throws Exception {
        ExampleHost host = Play.host();
        Play.media("play-browse-a.wav", 400, 10);
        Play.media("play-browse-b.wav", 500, 10);
        BlockPos receiver = Play.rig(host, new BlockPos(30360, 1, 0), "soundstage:speaker 30360 1 4");
        // Using the receiver opens its screen. Queue is clicked again on every poll until a Browse
        // widget shows up.
        host.console("use " + Play.xyz(receiver));
        host.console("click " + widget(host, "Queue"));
        Play.await("the browse button", 5_000, () -> { host.console("click " + widget(host, "Queue")); return widget(host, "Browse") > 0; });
        host.console("click " + widget(host, "Browse"));
        int field = widget(host, "EditBox");
        // Filters the list by name so that only the second file remains.
        host.console("type " + field + " browse-b");
        // Takes the field's describe line, keeps the text after " at ", and splits it on spaces,
        // commas and x. The first two pieces serve as the field's left and top.
        String[] at = ExampleHost.call(host.client, () -> host.client.gui.describe()).get(field).split(" at ")[1].split("[ ,x]");
        // The first row of the list, 26 pixels under the search field.
        Play.await("the listing", 5_000, () -> {
            // The click repeats on every poll until the screen's first line no longer mentions
            // Media Folder, which shows the choice closed the browser.
            host.console("click " + (Integer.parseInt(at[0]) + 20) + " " + (Integer.parseInt(at[1]) + 31));
            return !ExampleHost.call(host.client, () -> host.client.gui.describe()).get(0).contains("Media Folder");
        });
        // The chosen file, not the other one, must be the track that plays.
        Play.await("the chosen file", 10_000, () -> "play-browse-b".equals(Play.playing(host, receiver)));
        Play.control(receiver, STOP);
    }

    /** The number of the open screen's first widget whose line mentions {@code text}, or 0. */
    static int widget(ExampleHost host, String text) {
        List<String> lines = ExampleHost.call(host.client, () -> host.client.gui.describe());
        for (int i = 1; i < lines.size(); i++) if (lines.get(i).contains(text)) return i;
        return 0;
    }

    /**
     * Wraps the checked exception so read can be called inside serve's route functions, which
     * cannot throw IOException.
     */
    static byte[] read(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
