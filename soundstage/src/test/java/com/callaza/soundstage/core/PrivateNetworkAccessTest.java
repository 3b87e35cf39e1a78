/*
 * Checks how Soundstage screens where audio is loaded from: unreadableHost flags URLs whose host
 * could be read more than one way, loads of a loopback WAV served by a local HttpServer pass or
 * fail depending on one argument to PrivateNetworkAccess.reference, and the Bandcamp source turns
 * down a link whose host is not Bandcamp. The load test registers two ScreenedHttpSource instances
 * on a lavaplayer manager and serves a silent WAV built in memory, so nothing outside the machine
 * is reached.
 */
package com.callaza.soundstage.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sedmelluq.discord.lavaplayer.player.DefaultAudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sun.net.httpserver.HttpServer;

import dev.calbevel.armalib.lavaplayer.shadow.org.apache.http.impl.conn.SystemDefaultDnsResolver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

/** URL policy and private-network refusal. */
class PrivateNetworkAccessTest {

    @Test
    void hostsAParserCouldReadTwoWaysAreRefused() {
        // Every URL here has a host written other than as plain dotted decimals or a name: bare or
        // shortened numbers, hex or octal parts, a zone id, more than one @, backslashes, or a
        // percent escape inside the host.
        for (String url : new String[] {"http://2130706433/", "http://127.1/", "http://0x7f.0.0.1/", "http://0177.0.0.1/",
                "http://[fe80::1%25eth0]/", "http://a@b@example.com/", "http:\\\\example.com/", "http://exa%6dple.com/"}) {
            assertTrue(PrivateNetworkAccess.unreadableHost(url), url);
        }
        // The check is about form alone: a private address, loopback in brackets, and references
        // that are not URLs such as ytsearch: and media: all pass it.
        for (String url : new String[] {"https://www.youtube.com/watch?v=x", "http://192.168.1.10:8000/a.mp3",
                "http://[::1]:8080/", "ytsearch:some song", "media:song.mp3"}) {
            assertFalse(PrivateNetworkAccess.unreadableHost(url), url);
        }
    }

    @Test
    void onlyAnOperatorWithTheSettingLoadsFromThePrivateNetwork() throws Exception {
        byte[] wav = silentWav();
        // Port 0 lets the system choose a free port, which is read back from getAddress when the
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/a.wav", exchange -> {
            exchange.sendResponseHeaders(200, wav.length);
            exchange.getResponseBody().write(wav);
            exchange.close();
        });
        server.start();
        DefaultAudioPlayerManager manager = new DefaultAudioPlayerManager();
        // The two HTTP sources as AudioSourceRegistry registers them with allowPrivateNetworkHosts on.
        manager.registerSourceManager(new ScreenedHttpSource(true, new ScreenedDnsResolver(SystemDefaultDnsResolver.INSTANCE, a -> true)));
        manager.registerSourceManager(new ScreenedHttpSource(false, ScreenedDnsResolver.publicOnly()));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.wav";
        try {
            // The two loads differ only in the last argument to reference: one returns a track,
            // the other throws a FriendlyException.
            assertInstanceOf(AudioTrack.class, manager.loadItemSync(PrivateNetworkAccess.reference(url, true, true)));
            FriendlyException refused = assertThrows(FriendlyException.class,
                    () -> manager.loadItemSync(PrivateNetworkAccess.reference(url, true, false)));
            // messageFor gives a message for the refusal but null for an unrelated
            // FriendlyException, so other load failures are not reported as refusals.
            assertNotNull(PrivateNetworkAccess.messageFor(refused, true));
            assertNull(PrivateNetworkAccess.messageFor(new FriendlyException("gone", FriendlyException.Severity.COMMON, null), true));
        } finally {
            // The manager is shut down and the server stopped without a grace period, even when an
            // assertion fails.
            manager.shutdown();
            server.stop(0);
        }
    }

    @Test
    void bandcampLoadsOnlyFromBandcampHosts() {
        // lavaplayer's own pattern takes this link and would fetch it from localhost.
        assertNull(new BandcampHostSource().loadItem(null, new AudioReference("https://localhost#.bandcamp.com/track/x", null)));
    }

    /** A tenth of a second of 48 kHz stereo 16-bit silence. */
    private static byte[] silentWav() {
        // 4800 frames of two 2-byte samples give 19,200 bytes of zeroed samples.
        int data = 4800 * 4;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header: the RIFF size is 36 plus the data, format 1 is PCM in two channels at
        // 48 kHz, and 192,000 bytes per second equals 48,000 frames times the block of 4 bytes, at
        // 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2)
                .putInt(48_000).putInt(192_000).putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(data);
        return b.array();
    }
}
