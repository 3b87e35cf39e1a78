/*
 * Exercises three rules the playback code relies on, each in its own independent test with a
 * separate fixture. One test checks how UrlPolicy combines its allow and deny patterns. Another
 * builds a real xz tarball around wrapper scripts, serves it from a loopback HttpServer, and
 * checks that FfmpegInstall refuses a digest mismatch, installs a matching pinned build, and that
 * the GITHUB fetcher refuses any other host. The last saves a playing track and queue from one
 * rig, writes them into a second receiver's saved fields on the server thread, and checks what the
 * restored player keeps and writes back.
 */
package com.callaza.soundstage.playback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.audio.AudioManager;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.core.UrlPolicy;
import com.callaza.soundstage.core.ffmpeg.FfmpegBuild;
import com.callaza.soundstage.core.ffmpeg.FfmpegInstall;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;
import com.sun.net.httpserver.HttpServer;

import host.ExampleHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** The rules the playback jobs rest on: URL filters, the ffmpeg download's checks, and restoring a receiver. */
class PlaybackRulesTest {

    @Test
    void anAllowListDecidesAloneOtherwiseTheDenyListRefuses() {
        // The allow list has a valid pattern and an unclosed group that cannot compile, and
        // building the policy must still succeed. The deny pattern would match the YouTube URL, so
        // the first assertion passing shows the deny list is not consulted once an allow list
        // exists.
        UrlPolicy allowOnly = UrlPolicy.of(List.of("https://(www\\.)?youtube\\.com/.*", "(unclosed"), List.of(".*youtube.*"));
        // An upper-case URL passes the lower-case pattern, so matching has to ignore case.
        assertTrue(allowOnly.allows("HTTPS://WWW.YOUTUBE.COM/watch?v=x"));
        // This URL contains "youtube.com" but does not start with it, so it only passes if the
        // allow pattern is matched against the whole string.
        assertFalse(allowOnly.allows("https://example.com/youtube.com/a.mp3"));
        // With an empty allow list, the deny list alone decides.
        UrlPolicy denyOnly = UrlPolicy.of(List.of(), List.of(".*\\.exe"));
        // ".EXE" is refused by ".*\.exe", which is case-insensitive matching again.
        assertFalse(denyOnly.allows("http://host/setup.EXE"));
        // "setup.exe.mp3" passes even though it contains ".exe", because the deny pattern must
        // match the whole URL and this one ends in ".mp3".
        assertTrue(denyOnly.allows("http://host/setup.exe.mp3"));
        // A blank URL is refused even though no deny pattern matches it.
        assertFalse(denyOnly.allows(" "));
    }

    @Test
    void theFfmpegDownloadKeepsOnlyThePinnedArchiveAndOnlyFromGithub() throws Exception {
        Path work = Files.createTempDirectory("play-ffmpeg");
        // The archive's top directory is "play-ffmpeg" with a "bin" inside it, matching the
        // directory name passed to FfmpegBuild below.
        Path bin = Files.createDirectories(work.resolve("src/play-ffmpeg/bin"));
        for (String name : List.of("ffmpeg", "ffprobe")) {
            // Each wrapper script hands its arguments to the system binary of the same name, so
            // the installed tools can really run.
            Files.writeString(bin.resolve(name), "#!/bin/sh\nexec /usr/bin/" + name + " \"$@\"\n");
            bin.resolve(name).toFile().setExecutable(true);
        }
        Play.ffmpeg("-version");
        // tar -cJf packs src/play-ffmpeg into an xz-compressed tarball, matching
        // FfmpegBuild.Archive.TAR_XZ. inheritIO sends tar's output to the test log, and the exit
        // code must be 0.
        Process tar = new ProcessBuilder("tar", "-cJf", work.resolve("build.tar.xz").toString(), "-C",
                work.resolve("src").toString(), "play-ffmpeg").inheritIO().start();
        assertEquals(0, tar.waitFor());
        byte[] archive = Files.readAllBytes(work.resolve("build.tar.xz"));
        // This lower-case hex SHA-256 of the exact bytes served is the digest the pinned build
        // must declare and the one the refusal message must report.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(archive));
        String version = new String(new ProcessBuilder("/usr/bin/ffmpeg", "-version").start().getInputStream().readAllBytes())
                .split(" ")[2];
        // A single handler serves the archive bytes for every path under "/".
        HttpServer web = Play.serve(Map.of("/", uri -> archive));
        URI url = URI.create(Play.base(web) + "/build.tar.xz");
        // This fetcher copies the loopback URL straight into the output stream and ignores
        // progress. That skips the host check GITHUB applies, which is checked on its own at the
        // end.
        FfmpegInstall.Fetcher loopback = (at, out, progress) -> {
            try (InputStream in = at.toURL().openStream()) {
                in.transferTo(out);
            }
        };
        try {
            // The build declares the right size and layout but borrows LINUX_X64's digest, so only
            // the checksum can fail.
            FfmpegBuild wrong = new FfmpegBuild("play-wrong", version, url, FfmpegBuild.LINUX_X64.sha256(), archive.length,
                    FfmpegBuild.Archive.TAR_XZ, "play-ffmpeg");
            // The refusal is expected to leave the shared "dir" in a state the pinned install
            // below can still use.
            FfmpegInstall.Outcome refused = FfmpegInstall.ensure(work.resolve("dir"), wrong, loopback, FfmpegInstall.RUNS, b -> { });
            assertNull(refused.installed());
            // The failure text must quote the digest actually computed, so a mismatch can be
            // diagnosed from the message alone.
            assertTrue(refused.failure().contains("SHA-256 is " + sha), refused.failure());

            FfmpegBuild pinned = new FfmpegBuild("play-pinned", version, url, sha, archive.length,
                    FfmpegBuild.Archive.TAR_XZ, "play-ffmpeg");
            // Same target directory, URL and fetcher as the refused attempt. Only the digest
            // differs.
            FfmpegInstall.Outcome got = FfmpegInstall.ensure(work.resolve("dir"), pinned, loopback, FfmpegInstall.RUNS, b -> { });
            assertNotNull(got.installed(), got.failure());
            // downloaded() must be true because nothing was installed before, and the ffmpeg path
            // it reports must be executable after extraction.
            assertTrue(got.downloaded() && Files.isExecutable(got.installed().ffmpeg()));

            // The GITHUB fetcher must throw before reading anything from a loopback URL.
            IOException notGithub = assertThrows(IOException.class,
                    () -> FfmpegInstall.GITHUB.fetch(url, new ByteArrayOutputStream(), b -> { }));
            assertTrue(notGithub.getMessage().contains("not GitHub"));
        } finally {
            // The server is stopped even if an assertion fails, so its port is released.
            web.stop(0);
        }
    }

    @Test
    void aRestoredReceiverDropsWhatWontDecodeAndStaysPausedIfSavedPaused() throws Exception {
        ExampleHost host = Play.host();
        BlockPos first = Play.rig(host, new BlockPos(30380, 1, 0), "soundstage:speaker 30380 1 4");
        // Two tracks are queued, so one is playing and the other waits in the queue.
        Play.queue(host, first, Play.media("play-s1.wav", 400, 30), "play-s1");
        Play.queue(host, first, Play.media("play-s2.wav", 500, 30), "play-s2");
        AudioManager audio = AudioManager.get();
        var playing = Play.scheduler(host, first).getPlayer().getPlayingTrack();
        // The playing track is encoded on the server thread, in the same string form the receiver
        // saves.
        String current = ExampleHost.call(host.server, () -> audio.encodeTrack(playing));
        // The waiting track already carries its encoded form in the queue entry.
        String queued = Play.scheduler(host, first).getQueue().get(0).encoded();
        // Stopping the first rig means only the restored receiver plays afterwards.
        Play.control(first, SpeakerControlC2SPacket.Action.STOP);

        BlockPos second = Play.rig(host, new BlockPos(30390, 1, 0));
        // The saved fields are written on the server thread before the player is created.
        // getOrCreatePlayer is then what reads them back.
        IAudioReceiver receiver = ExampleHost.call(host.server, () -> {
            IAudioReceiver saved = (IAudioReceiver) host.server.overworld().getBlockEntity(second);
            saved.setCurrentTrackData(current);
            saved.setCurrentTrackPosition(5_000);
            // The first queue entry is expected to fail decoding, and the second is the real track
            // encoded above.
            saved.setQueueData(List.of("bm90IGEgdHJhY2s=", queued));
            // A saved "not playing" flag must bring the track back paused rather than start it.
            saved.setPlaying(false);
            audio.getOrCreatePlayer(second, host.server.overworld());
            return saved;
        });
        // Waits up to 5 seconds for the restored current track to be the first one queued.
        Play.await("the saved track back", 5_000, () -> "play-s1".equals(Play.playing(host, second)));
        assertTrue(Play.scheduler(host, second).getPlayer().isPaused());
        // Only the track that decodes is left in the live queue.
        assertEquals(List.of("play-s2"), Play.queued(host, second));
        // The receiver's saved queue is rewritten to drop the entry that would not decode, so the
        // bad entry is not retried on the next restore.
        assertEquals(List.of(queued), ExampleHost.call(host.server, receiver::getQueueData));
        // Stops the restored rig so it does not keep running after the test.
        Play.control(second, SpeakerControlC2SPacket.Action.STOP);
    }
}
