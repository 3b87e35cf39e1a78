package com.callaza.soundstage.playback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.callaza.soundstage.audio.AudioManager;
import com.callaza.soundstage.audio.TrackScheduler;
import com.callaza.soundstage.config.SoundstageConfigSpec;
import com.callaza.soundstage.network.QueueOpC2SPacket;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;
import com.sun.net.httpserver.HttpServer;

import dev.calbevel.armalib.core.config.Setting;
import dev.calbevel.armalib.platform.client.ClientNetwork;

import host.ExampleHost;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The example host for the playback jobs: server running, the local "PlayDev" operator joined, Soundstage's settings
 * for this machine (no source that dials out at start), receivers rigged with speakers, ears on players' connections,
 * media made by ffmpeg and loopback HTTP servers.
 */
public final class Play {
    private Play() {
    }

    static ExampleHost host() throws IOException {
        if (System.getProperty("host.gameDir") == null) {
            System.setProperty("host.gameDir", Files.createTempDirectory("play-game").toString());
        }
        ExampleHost host = ExampleHost.load(Dist.CLIENT);
        // Before the audio manager exists: Twitch's source asks twitch.tv for keys as it is built.
        set("enableTwitch", false);
        set("enableSoundCloud", false);
        set("enableBandcamp", false);
        set("enableVimeo", false);
        set("enableHttp", true);
        // A YouTube track's toast would fetch its thumbnail from i.ytimg.com.
        set(com.callaza.soundstage.config.AppearanceConfigSpec.SPEC, "trackChangeToastArtwork", false);
        if (host.server == null || !host.server.isRunning()) host.startServer();
        if (host.player == null || !host.player.getScoreboardName().equals("PlayDev")) {
            host.leave();
            host.join("PlayDev", 4);
        }
        return host;
    }

    /** Sets one of Soundstage's server settings by its key. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void set(String key, Object value) {
        set(SoundstageConfigSpec.SPEC, key, value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void set(dev.calbevel.armalib.core.config.ConfigSpec spec, String key, Object value) {
        for (Setting setting : spec.settings()) {
            if (setting.key().equals(key)) {
                setting.set(value);
                return;
            }
        }
        throw new IllegalArgumentException(key);
    }

    /** A connection that keeps every payload sent to its player, and passes it on to the host's client when it has one. */
    static final class Ear extends ServerGamePacketListenerImpl {
        final List<CustomPacketPayload> got = new CopyOnWriteArrayList<>();
        private final boolean forward;

        Ear(ServerPlayer player, boolean forward, ExampleHost host) {
            super(player, forward ? host.client : null, () -> host.client.player);
            this.forward = forward;
        }

        @Override
        public void send(CustomPacketPayload payload) {
            got.add(payload);
            if (forward) super.send(payload);
        }

        @Override
        public boolean hasChannel(CustomPacketPayload.Type<?> type) {
            return true;
        }

        <T> List<T> of(Class<T> type) {
            List<T> found = new ArrayList<>();
            for (CustomPacketPayload p : got) if (type.isInstance(p)) found.add(type.cast(p));
            return found;
        }
    }

    /** Puts an ear on the local player's connection (payloads still reach the client). */
    static Ear listen(ExampleHost host) {
        Ear ear = new Ear(host.player, true, host);
        host.player.connection = ear;
        return ear;
    }

    /** A second server-side player with its own connection, standing at x y z. */
    static Ear other(ExampleHost host, String name, double x, double y, double z) {
        ServerPlayer other = new ServerPlayer(host.server, host.server.overworld(),
                UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name, 0);
        Ear ear = new Ear(other, false, host);
        other.connection = ear;
        other.setPos(x, y, z);
        host.server.placeNewPlayer(other);
        return ear;
    }

    /** A receiver with these blocks ("soundstage:speaker x y z"), each linked to it with the speaker link. */
    static BlockPos rig(ExampleHost host, BlockPos receiver, String... blocks) {
        host.console("tp " + (receiver.getX() + 0.5) + " 1 " + (receiver.getZ() - 2.5));
        host.console("place soundstage:receiver " + xyz(receiver));
        for (String each : blocks) host.console("place " + each);
        host.console("hold soundstage:speaker_link");
        host.console("use " + xyz(receiver));
        for (String each : blocks) host.console("use " + each.substring(each.indexOf(' ') + 1));
        host.console("hold air");
        return receiver;
    }

    static String xyz(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    static void control(BlockPos receiver, SpeakerControlC2SPacket.Action action, String text, long value) {
        ClientNetwork.sendToServer(new SpeakerControlC2SPacket(receiver, action, text, (int) value, value));
    }

    static void control(BlockPos receiver, SpeakerControlC2SPacket.Action action) {
        control(receiver, action, "", 0);
    }

    static void queueOp(BlockPos receiver, QueueOpC2SPacket.Action action, long entry, int index) {
        ClientNetwork.sendToServer(new QueueOpC2SPacket(receiver, action, entry, index));
    }

    static TrackScheduler scheduler(ExampleHost host, BlockPos receiver) {
        return ExampleHost.call(host.server, () -> AudioManager.get().getScheduler(receiver, host.server.overworld()));
    }

    /** The title of what plays at the receiver, or null. */
    static String playing(ExampleHost host, BlockPos receiver) {
        TrackScheduler s = scheduler(host, receiver);
        var track = s == null ? null : s.getPlayer().getPlayingTrack();
        return track == null ? null : track.getInfo().title;
    }

    static List<String> queued(ExampleHost host, BlockPos receiver) {
        TrackScheduler s = scheduler(host, receiver);
        List<String> titles = new ArrayList<>();
        if (s != null) s.getQueue().forEach(e -> titles.add(e.track().getInfo().title));
        return titles;
    }

    /** Queues {@code source} and waits until a track called {@code title} plays or waits in the queue. */
    static void queue(ExampleHost host, BlockPos receiver, String source, String title) throws InterruptedException {
        control(receiver, SpeakerControlC2SPacket.Action.QUEUE, source, 0);
        await(title + " queued", 10_000, () -> title.equals(playing(host, receiver)) || queued(host, receiver).contains(title));
    }

    /** The queue's entry ids, in order. */
    static List<Long> ids(ExampleHost host, BlockPos receiver) {
        List<Long> ids = new ArrayList<>();
        scheduler(host, receiver).getQueue().forEach(e -> ids.add(e.id()));
        return ids;
    }

    /** Messages the local player was sent, as text. */
    static List<String> messages(ExampleHost host) {
        List<String> text = new ArrayList<>();
        host.player.messages().forEach(m -> text.add(m.getString()));
        return text;
    }

    /** A sine tone of {@code hz} made by ffmpeg into {@code folder}; the test is skipped without ffmpeg. */
    static Path tone(Path folder, String name, int hz, double seconds) throws Exception {
        Files.createDirectories(folder);
        Path file = folder.resolve(name);
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=" + hz + ":duration=" + seconds + ":sample_rate=48000",
                "-ac", "2", "-metadata", "title=" + name, file.toString());
        return file;
    }

    /** A tone in the media folder; returns its {@code media:} name. */
    static String media(String name, int hz, double seconds) throws Exception {
        tone(FMLPaths.GAMEDIR.get().resolve("soundstage-media"), name, hz, seconds);
        return "media:" + name;
    }

    /** Runs ffmpeg with these arguments; skips the test without ffmpeg. */
    public static void ffmpeg(String... arguments) throws Exception {
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-loglevel", "error", "-y"));
        command.addAll(List.of(arguments));
        Process process;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException notInstalled) {
            assumeTrue(false, "ffmpeg is not installed");
            throw notInstalled;
        }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), out);
    }

    /** A loopback HTTP server answering each path prefix with bytes (null: 404); stop it when done. */
    static HttpServer serve(Map<String, Function<String, byte[]>> routes) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        routes.forEach((prefix, answer) -> server.createContext(prefix, exchange -> {
            byte[] body = answer.apply(exchange.getRequestURI().toString());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // Under /live/ the body has no length, as a live stream's has not.
                exchange.sendResponseHeaders(200, prefix.startsWith("/live/") ? 0 : body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        }));
        server.start();
        return server;
    }

    static String base(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void await(String what, long millis, BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > until) fail("never " + what);
            Thread.sleep(20);
        }
    }
}
