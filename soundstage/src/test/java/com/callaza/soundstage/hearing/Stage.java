package com.callaza.soundstage.hearing;

import com.callaza.soundstage.playback.Play;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.callaza.soundstage.client.audio.AudioDecoder;
import com.callaza.soundstage.client.audio.StreamingSoundInstance;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;

import dev.calbevel.armalib.platform.client.ClientNetwork;

import host.ExampleHost;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The example host with Soundstage on the client dist, a running server and one "Hear…" player, media made by
 * ffmpeg in the media folder, and the mix the stand-in sound engine writes as WAV.
 */
public final class Stage {
    private Stage() {
    }

    /**
     * Unless one is set, a game folder of our own, whose config turns off the sources that would reach
     * off this machine.
     */
    public static void ownGameFolder(String prefix) {
        if (System.getProperty("host.gameDir") != null) return;
        try {
            Path game = Files.createTempDirectory(prefix);
            Files.createDirectories(game.resolve("config"));
            Files.writeString(game.resolve("config/soundstage.aon"), "sources {\n    enableSoundCloud = false\n"
                    + "    enableBandcamp = false\n    enableVimeo = false\n    enableTwitch = false\n}\n");
            System.setProperty("host.gameDir", game.toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The host with its server running and {@code name} joined as an operator, standing at {@code x, z}. */
    public static ExampleHost joined(String name, int x, int z) {
        ownGameFolder("hear-game");
        ExampleHost host = ExampleHost.load(Dist.CLIENT);
        if (host.server == null || !host.server.isRunning()) host.startServer();
        host.leave();
        host.join(name, 4);
        host.console("tp " + (x + 0.5) + " 1 " + (z + 0.5));
        return host;
    }

    /** Commands as the host's console reads them, one a line. */
    public static void run(ExampleHost host, String... lines) {
        for (String line : lines) host.console(line);
    }

    /** Places a receiver and these blocks and links each to it with the speaker link. */
    public static void rig(ExampleHost host, BlockPos receiver, String... blockAt) {
        run(host, "place soundstage:receiver " + xyz(receiver));
        link(host, receiver, blockAt);
    }

    /** Places these blocks ("id x y z") and links each to the receiver with the speaker link. */
    public static void link(ExampleHost host, BlockPos receiver, String... blockAt) {
        for (String each : blockAt) run(host, "place " + each);
        run(host, "hold soundstage:speaker_link", "use " + xyz(receiver));
        for (String each : blockAt) run(host, "use " + each.substring(each.indexOf(' ') + 1));
        run(host, "hold air");
    }

    public static String xyz(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    public static void control(BlockPos receiver, SpeakerControlC2SPacket.Action action, String text) {
        ClientNetwork.sendToServer(new SpeakerControlC2SPacket(receiver, action, text, 0));
    }

    /** A file in the media folder made by ffmpeg from these arguments; the test is skipped without ffmpeg. */
    public static String media(String name, String... arguments) throws Exception {
        Path folder = FMLPaths.GAMEDIR.get().resolve("soundstage-media");
        Files.createDirectories(folder);
        List<String> command = new ArrayList<>(List.of(arguments));
        command.add(folder.resolve(name).toString());
        Play.ffmpeg(command.toArray(String[]::new));
        return "media:" + name;
    }

    /** A 30-second 5.1 file in the media folder, one tone (Hz, 0 for silence) in each of FL, FR, FC, LFE, SL, SR. */
    public static String surround(String name, int... hz) throws Exception {
        List<String> arguments = new ArrayList<>();
        for (int tone : hz) {
            arguments.addAll(List.of("-f", "lavfi", "-i", tone == 0 ? "aevalsrc=0:d=30:s=48000" : "sine=f=" + tone + ":d=30"));
        }
        arguments.addAll(List.of("-filter_complex", "join=inputs=6:channel_layout=5.1(side)"
                + ":map=0.0-FL|1.0-FR|2.0-FC|3.0-LFE|4.0-SL|5.0-SR", "-c:a", "flac"));
        return media(name, arguments.toArray(String[]::new));
    }

    public static Path mediaFolder() {
        return FMLPaths.GAMEDIR.get().resolve("soundstage-media");
    }

    /** Sends the client's sound mix to a new WAV file from now on (the sound engine reopens its device). */
    public static Path listen(ExampleHost host) throws IOException {
        Path wav = Files.createTempFile("hear", ".wav");
        wav.toFile().deleteOnExit();
        System.setProperty("host.soundOutput", wav.toString());
        host.client.submit(() -> host.client.getSoundManager().reload()).join();
        return wav;
    }

    /** Once the mix has been loud for a second (past the start of playback), the next {@code seconds} of it. */
    public static Mix heard(Path wav, double seconds) throws Exception {
        await("heard a sound", 20000, () -> {
            try {
                Mix last = Mix.read(wav, Mix.seconds(wav) - 0.3);
                return last.left().length > 0 && last.peak() > 500;
            } catch (IOException e) {
                return false;
            }
        });
        Thread.sleep((long) (seconds * 1000) + 1000);
        return Mix.read(wav, Mix.seconds(wav) - seconds);
    }

    /** The sound the client plays for this speaker of this receiver, once it plays one. */
    public static StreamingSoundInstance speakerSound(BlockPos receiver, BlockPos speaker) throws InterruptedException {
        await("a sound for the speaker at " + speaker, 20000, () -> AudioDecoder.getReceiver(receiver) != null
                && AudioDecoder.getReceiver(receiver).streams.get(speaker) != null);
        return AudioDecoder.getReceiver(receiver).streams.get(speaker);
    }

    public static void await(String what, long millis, BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > until) fail("never " + what);
            Thread.sleep(20);
        }
    }

    /** The mix the stand-in sound engine writes, as left and right samples. */
    public record Mix(float[] left, float[] right, int rate) {
        /** The mix from {@code fromSecond} on, in the file as it stands now. */
        public static Mix read(Path wav, double fromSecond) throws IOException {
            ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav)).order(ByteOrder.LITTLE_ENDIAN);
            if (bytes.limit() < 44) return new Mix(new float[0], new float[0], 48000);
            int rate = bytes.getInt(24);
            int from = Math.max(0, (int) (fromSecond * rate));
            int frames = Math.max(0, (bytes.limit() - 44) / 4 - from);
            float[] left = new float[frames];
            float[] right = new float[frames];
            for (int i = 0; i < frames; i++) {
                left[i] = bytes.getShort(44 + (from + i) * 4);
                right[i] = bytes.getShort(46 + (from + i) * 4);
            }
            return new Mix(left, right, rate);
        }

        /** Both sides summed: what a player hears of a sound wherever the engine pans it. */
        public float[] both() {
            float[] sum = new float[left.length];
            for (int i = 0; i < sum.length; i++) sum[i] = left[i] + right[i];
            return sum;
        }

        public double level(double hz) {
            return tone(both(), rate, hz, 0, left.length);
        }

        public double peak() {
            double peak = 0;
            for (float sample : both()) peak = Math.max(peak, Math.abs(sample));
            return peak;
        }

        /**
         * How long, in the first {@code seconds}, both sides together played a tone of {@code hz} at under half its usual
         * strength: each cycle's peak against the median of them all.
         */
        public double quietMillis(double hz, double seconds) {
            int cycle = (int) Math.round(rate / hz);
            int cycles = (int) Math.min(left.length, seconds * rate) / cycle;
            double[] peaks = new double[cycles];
            float[] both = both();
            for (int c = 0; c < cycles; c++) {
                for (int i = c * cycle; i < (c + 1) * cycle; i++) peaks[c] = Math.max(peaks[c], Math.abs(both[i]));
            }
            double[] sorted = peaks.clone();
            java.util.Arrays.sort(sorted);
            double median = sorted[cycles / 2];
            return java.util.Arrays.stream(peaks).filter(p -> p < median / 2).count() * 1000.0 * cycle / rate;
        }

        @Override
        public String toString() {
            return String.format("%.1f s, peak %.0f, 440 Hz %.0f, 500 Hz %.0f, 600 Hz %.0f, 700 Hz %.0f, 900 Hz %.0f, 1000 Hz %.0f",
                    left.length / (double) rate, peak(), level(440), level(500), level(600), level(700), level(900), level(1000));
        }

        public static double seconds(Path wav) throws IOException {
            long size = Files.size(wav);
            if (size < 44) return 0;
            ByteBuffer head = ByteBuffer.wrap(Files.readAllBytes(wav), 0, 44).order(ByteOrder.LITTLE_ENDIAN);
            return (size - 44) / 4.0 / head.getInt(24);
        }

        /** The amplitude of a tone of {@code hz} in one side (Goertzel), from {@code from} for {@code count} samples. */
        public static double tone(float[] side, int rate, double hz, int from, int count) {
            double w = 2 * Math.PI * hz / rate;
            double coeff = 2 * Math.cos(w);
            double s1 = 0;
            double s2 = 0;
            for (int i = from; i < from + count && i < side.length; i++) {
                double s = side[i] + coeff * s1 - s2;
                s2 = s1;
                s1 = s;
            }
            double power = s1 * s1 + s2 * s2 - coeff * s1 * s2;
            return 2 * Math.sqrt(Math.max(0, power)) / count;
        }
    }
}
